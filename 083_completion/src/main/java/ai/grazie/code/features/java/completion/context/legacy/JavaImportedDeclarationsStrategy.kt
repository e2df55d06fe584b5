/*
 * Supplies completion context made of Java declarations taken from the files that the current
 * file's imports lead to. The constructor passes its providers, cache and search limits into a
 * single path collector. An extractor turns those paths into declaration contexts, which then go
 * through no scorers and a picker that keeps all of them. emitContexts runs that pipeline for one
 * file and caret offset and forwards each resulting context to the caller's flow collector.
 */
package ai.grazie.code.features.java.completion.context.legacy

import ai.grazie.code.features.common.completion.context.CollectedContext
import ai.grazie.code.features.common.completion.context.ContextCollectionPipeline
import ai.grazie.code.features.common.completion.context.collector.PathContextCollector
import ai.grazie.code.features.common.completion.context.legacy.LegacyContextCollectionStrategy
import ai.grazie.code.features.common.completion.context.picker.allContextPicker
import ai.grazie.code.features.java.completion.context.extractor.JavaDeclarationsContextExtractor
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
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.asFlow

/**
 * Path and Document stay generic so the strategy can sit on any file model. packageProvider and
 * importsProvider default to regex-based readers built on documentProvider. Each instance gets its
 * own packageCache unless one is passed in, because a Kotlin default argument is evaluated on
 * every constructor call.
 */
class JavaImportedDeclarationsStrategy<Path, Document : Any>(
    languageProvider: LanguageProvider<Path>,
    fileSystemProviderSelect: FileSystemProvider.Select<Path>,
    fileSystemProviderRead: FileSystemProvider.Read<Path>,
    documentProvider: DocumentProvider<Path, Document>,
    textSearchProviderPlain: TextSearchProvider.Plain<Path>,
    textSearchProviderRegex: TextSearchProvider.Regex<Path>,
    fileSearch: WorkspaceProvider.FileSearch<Path>,
    declarationsProvider: JavaDeclarationsProvider<Path>,
    packageProvider: JavaPackageProvider<Path> = RegexJavaPackageProvider(documentProvider),
    importsProvider: JavaImportsProvider<Path> = RegexJavaImportsProvider(documentProvider),
    packageCache: SuspendableCache<String, List<Path>> = Caching.suspendable(500, 60000),
    searchEverywhereLimit: Int = 50,
    searchEverywhereTimeout: Duration = 300.milliseconds,
): LegacyContextCollectionStrategy<Path> {
    override val name: String = "ImportedDeclarations"
    override val description: String = "Java declarations from files containing imported items"

    /**
     * Built once per strategy and reused by every emitContexts call. findClasses is false here,
     * while the IoU strategy below passes true for the same collector.
     */
    private val pipeline = ContextCollectionPipeline(
        PathContextCollector(
            JavaImportedPathCollector(
                findClasses = false,
                languageProvider, fileSystemProviderSelect, fileSystemProviderRead,
                textSearchProviderPlain, textSearchProviderRegex, fileSearch,
                packageProvider, importsProvider, packageCache,
                searchEverywhereLimit, searchEverywhereTimeout,
            ),
            JavaDeclarationsContextExtractor(declarationsProvider),
        ),

        listOf(),

        listOf(allContextPicker()),
    )

    /**
     * The limit is Int.MAX_VALUE and the timeout is a fixed 300 ms, so searchEverywhereTimeout
     * reaches only the path collector and not this call. The pipeline's result is turned into a
     * flow, and each context is emitted into the receiver in the order returned.
     */
    override suspend fun FlowCollector<CollectedContext<Path>>.emitContexts(path: Path, offset: Int) {
        pipeline.collectContext(path, offset, limit = Int.MAX_VALUE, timeout = 300.milliseconds).asFlow().collect(this)
    }
}
