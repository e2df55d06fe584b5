/*
 * Builds a Java completion-context strategy that uses only declarations from files in the current
 * package. A single package path collector feeds a pipeline with the Java declarations extractor,
 * no post-processors and the picker from allContextPicker. emitContexts runs that pipeline for a
 * path and offset and forwards each result to the caller's flow collector.
 */
package ai.grazie.code.features.java.completion.context.legacy

import ai.grazie.code.features.common.completion.context.CollectedContext
import ai.grazie.code.features.common.completion.context.ContextCollectionPipeline
import ai.grazie.code.features.common.completion.context.collector.PathContextCollector
import ai.grazie.code.features.common.completion.context.legacy.LegacyContextCollectionStrategy
import ai.grazie.code.features.common.completion.context.picker.allContextPicker
import ai.grazie.code.features.java.completion.context.extractor.JavaDeclarationsContextExtractor
import ai.grazie.code.features.java.completion.context.path.JavaCurrentPackagePathCollector
import ai.grazie.code.features.java.completion.context.providers.JavaDeclarationsProvider
import ai.grazie.code.features.java.completion.context.providers.JavaPackageProvider
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.files.model.TextSearchProvider
import ai.grazie.code.insight.model.WorkspaceProvider
import ai.grazie.utils.cache.Caching
import ai.grazie.utils.cache.SuspendableCache
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.asFlow
import kotlin.time.Duration.Companion.milliseconds

/**
 * packageProvider has no default, and no document provider is accepted, so callers must always
 * supply one. Only packageCache falls back to a default.
 */
class JavaPackageDeclarationsStrategy<Path>(
  languageProvider: LanguageProvider<Path>,
  fileSystemProviderSelect: FileSystemProvider.Select<Path>,
  fileSystemProviderRead: FileSystemProvider.Read<Path>,
  textSearchProviderPlain: TextSearchProvider.Plain<Path>,
  workspaceProvider: WorkspaceProvider<Path>,
  fileSearch: WorkspaceProvider.FileSearch<Path>,
  declarationsProvider: JavaDeclarationsProvider<Path>,
  packageProvider: JavaPackageProvider<Path>,
  packageCache: SuspendableCache<String, List<Path>> = Caching.suspendable(500, 60_000),
) : LegacyContextCollectionStrategy<Path> {
  /**
   * The only path source for this strategy. Every constructor argument except declarationsProvider
   * is consumed here.
   */
  private val javaCurrentPackagePathCollector = JavaCurrentPackagePathCollector(
    languageProvider = languageProvider,
    fileSystemProviderSelect = fileSystemProviderSelect,
    fileSystemProviderRead = fileSystemProviderRead,
    textSearchProviderPlain = textSearchProviderPlain,
    workspaceProvider = workspaceProvider,
    fileSearch = fileSearch,
    packageProvider = packageProvider,
    packageCache = packageCache
  )

  /**
   * The package collector is passed directly as pathCollector, with no aggregation. Extracted
   * declarations go straight to the picker.
   */
  private val pipeline = ContextCollectionPipeline(
    pathContextCollector = PathContextCollector(
      pathCollector = javaCurrentPackagePathCollector,
      contextExtractor = JavaDeclarationsContextExtractor(declarationsProvider)
    ),
    postProcessors = emptyList(),
    contextPickers = listOf(allContextPicker())
  )

  override val name: String get() = "PackagePublicDeclarations"

  override val description: String get() = "Java declarations from the current package"

  /**
   * The expression body returns the Unit result of collect. The call passes Int.MAX_VALUE and the
   * same fixed 300 ms as the combined strategy, since this class has no timeout parameter.
   */
  override suspend fun FlowCollector<CollectedContext<Path>>.emitContexts(path: Path, offset: Int) =
    pipeline.collectContext(path, offset, Int.MAX_VALUE, 300.milliseconds).asFlow().collect(this)
}
