/*
 * Builds a Java completion-context strategy that finds files in the current package and files
 * reached through imports, extracts their declarations and emits them as collected contexts. The
 * constructor parameters are used only to build two path collectors, which share one package
 * provider and one package cache. An aggregated collector combines the two, and a pipeline chains
 * path collection, declaration extraction and the picker from allContextPicker. emitContexts is
 * the only entry point: it runs that pipeline for one path and offset and forwards the results to
 * the caller's flow collector.
 */
package ai.grazie.code.features.java.completion.context.legacy

import ai.grazie.code.features.common.completion.context.CollectedContext
import ai.grazie.code.features.common.completion.context.ContextCollectionPipeline
import ai.grazie.code.features.common.completion.context.collector.PathContextCollector
import ai.grazie.code.features.common.completion.context.legacy.LegacyContextCollectionStrategy
import ai.grazie.code.features.common.completion.context.path.AggregatedPathCollector
import ai.grazie.code.features.common.completion.context.picker.allContextPicker
import ai.grazie.code.features.java.completion.context.extractor.JavaDeclarationsContextExtractor
import ai.grazie.code.features.java.completion.context.path.JavaCurrentPackagePathCollector
import ai.grazie.code.features.java.completion.context.path.JavaImportedPathCollector
import ai.grazie.code.features.java.completion.context.providers.JavaDeclarationsProvider
import ai.grazie.code.features.java.completion.context.providers.JavaImportsProvider
import ai.grazie.code.features.java.completion.context.providers.JavaPackageProvider
import ai.grazie.code.features.java.completion.context.providers.RegexJavaImportsProvider
import ai.grazie.code.features.java.completion.context.providers.RegexJavaPackageProvider
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.files.model.TextSearchProvider
import ai.grazie.code.insight.model.WorkspaceProvider
import ai.grazie.utils.cache.Caching
import ai.grazie.utils.cache.SuspendableCache
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.asFlow
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds

/**
 * The package and import providers default to the regex-based implementations built on
 * documentProvider, which is used for nothing else. The cache, limit and timeout defaults apply
 * only when the caller omits those arguments.
 */
class JavaPackageAndImportedDeclarationsStrategy<Path, Document>(
  languageProvider: LanguageProvider<Path>,
  fileSystemProviderSelect: FileSystemProvider.Select<Path>,
  fileSystemProviderRead: FileSystemProvider.Read<Path>,
  documentProvider: DocumentProvider<Path, Document>,
  textSearchProviderPlain: TextSearchProvider.Plain<Path>,
  textSearchProviderRegex: TextSearchProvider.Regex<Path>,
  workspaceProvider: WorkspaceProvider<Path>,
  fileSearch: WorkspaceProvider.FileSearch<Path>,
  declarationsProvider: JavaDeclarationsProvider<Path>,
  packageProvider: JavaPackageProvider<Path> = RegexJavaPackageProvider(documentProvider),
  importsProvider: JavaImportsProvider<Path> = RegexJavaImportsProvider(documentProvider),
  packageCache: SuspendableCache<String, List<Path>> = Caching.suspendable(500, 60_000),
  searchEverywhereLimit: Int = 50,
  searchEverywhereTimeout: Duration = 300.milliseconds
) : LegacyContextCollectionStrategy<Path> {
  /**
   * Finds the files of the current package. It takes no imports provider, the search limit or the
   * search timeout; those go only to the import collector below.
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
   * Finds the files named by imports, with includeNested set to true. It receives the same
   * packageCache instance as the package collector, so entries one collector stores are visible to
   * the other. It also receives searchEverywhereLimit and searchEverywhereTimeout, which nothing
   * else in this class uses.
   */
  private val javaImportedPathCollector = JavaImportedPathCollector<Path>(
    includeNested = true,
    languageProvider = languageProvider,
    fileSystemProviderSelect = fileSystemProviderSelect,
    fileSystemProviderRead = fileSystemProviderRead,
    textSearchProviderPlain = textSearchProviderPlain,
    textSearchProviderRegex = textSearchProviderRegex,
    fileSearch = fileSearch,
    packageProvider = packageProvider,
    importsProvider = importsProvider,
    packageCache = packageCache,
    searchEverywhereLimit = searchEverywhereLimit,
    searchEverywhereTimeout = searchEverywhereTimeout
  )

  /**
   * The package collector is listed before the import collector, matching the order the
   * description reports. With an empty postProcessors list, extracted contexts pass straight from
   * the extractor to the picker.
   */
  private val pipeline = ContextCollectionPipeline(
    pathContextCollector = PathContextCollector(
      pathCollector = AggregatedPathCollector(listOf(javaCurrentPackagePathCollector, javaImportedPathCollector)),
      contextExtractor = JavaDeclarationsContextExtractor(declarationsProvider)
    ),
    postProcessors = emptyList(),
    contextPickers = listOf(allContextPicker())
  )

  override val name: String get() = "PackagePublicAndImportedDeclarations"

  /**
   * Reported text only; it does not affect how collection runs.
   */
  override val description: String get() = "PackagePublicDeclarations, then ImportedDeclarations"

  /**
   * Passes Int.MAX_VALUE and a fixed 300 ms duration, not the constructor's
   * searchEverywhereTimeout. The returned collection is turned into a flow and collected into this
   * receiver, so contexts reach the caller in the order the pipeline returned them.
   */
  override suspend fun FlowCollector<CollectedContext<Path>>.emitContexts(path: Path, offset: Int) {
    pipeline.collectContext(path, offset, Int.MAX_VALUE, 300.milliseconds).asFlow().collect(this)
  }
}
