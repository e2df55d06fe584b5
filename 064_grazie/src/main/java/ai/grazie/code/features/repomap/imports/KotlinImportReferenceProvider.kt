/*
 * Mirrors the Java provider for Kotlin sources, accepting a path only when the language provider
 * reports it as Kotlin. References come from KotlinAiCompletionUtils.collectImportedFiles, which
 * receives every injected provider and a package cache that maps strings to path lists. That flow
 * is shifted onto the IO dispatcher, so file reads and searches stay off the collector's context.
 * Every reference gets null text.
 */
package ai.grazie.code.features.repomap.imports

import ai.grazie.code.features.kotlin.completion.context.KotlinAiCompletionUtils
import ai.grazie.code.features.kotlin.completion.context.providers.KotlinImportsProvider
import ai.grazie.code.features.kotlin.completion.context.providers.KotlinPackageProvider
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.files.model.search.FileSearchProvider
import ai.grazie.code.files.model.search.TextSearchProvider
import ai.grazie.code.insight.model.ReferenceProvider
import ai.grazie.utils.cache.Caching
import ai.grazie.utils.cache.SuspendableCache
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOn
import java.nio.file.Path
import kotlin.time.Duration.Companion.seconds

/**
 * The default argument creates a separate package cache per instance, while a shared instance
 * passed by the caller lets several providers reuse the same entries.
 */
class KotlinImportReferenceProvider(
    private val fileSystemProviderSelect: FileSystemProvider.Select<Path>,
    private val fileSystemProviderRead: FileSystemProvider.Read<Path>,
    private val textSearchProviderPlain: TextSearchProvider.Plain<Path>,
    private val textSearchProviderRegex: TextSearchProvider.Regex<Path>,
    private val fileSearch: FileSearchProvider<Path>,
    private val packageProvider: KotlinPackageProvider<Path>,
    private val importsProvider: KotlinImportsProvider<Path>,
    private val languageProvider: LanguageProvider<Path>,
    private val packageCache: SuspendableCache<String, List<Path>> =
        Caching.suspendable(500, 60000)
) : ReferenceProvider<Path, Path> {
    override suspend fun isApplicable(path: Path): Boolean {
        // Any language result other than Language.kotlin makes the path inapplicable.
        return languageProvider.language(path) == Language.kotlin
    }

    /**
     * flowOn moves only the upstream work to Dispatchers.IO, and values are still delivered in the
     * collector's context. The limit of 100 and the 30-second timeout are forwarded as named
     * arguments.
     */
    @OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)
    override suspend fun collectReferences(path: Path): Flow<Path> =
        KotlinAiCompletionUtils.collectImportedFiles(
            root = path,
            hiddenPath = null,
            fileSystemProviderSelect = fileSystemProviderSelect,
            fileSystemProviderRead = fileSystemProviderRead,
            textSearchProviderPlain = textSearchProviderPlain,
            textSearchProviderRegex = textSearchProviderRegex,
            fileSearch = fileSearch,
            packageProvider = packageProvider,
            importsProvider = importsProvider,
            packageCache = packageCache,
            max = 100,
            timeout = 30.seconds
        ).flowOn(Dispatchers.IO)

    /**
     * Every call yields null, so callers receive reference paths from this provider but never any
     * text for them.
     */
    override suspend fun text(path: Path, reference: Path): String? {
        return null
    }
}
