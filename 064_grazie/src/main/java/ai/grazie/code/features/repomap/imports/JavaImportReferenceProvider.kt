/*
 * Supplies references for Java sources, accepting a path only when the language provider reports
 * it as Java. The references are the paths emitted by JavaAiCompletionUtils.collectImportedFiles,
 * which receives every injected file-system, search, package and import provider along with a
 * package cache that maps strings to path lists. The returned flow is moved onto the IO
 * dispatcher, so the upstream file and search work runs off the collector's context. Every
 * reference gets null text.
 */
package ai.grazie.code.features.repomap.imports

import ai.grazie.code.features.java.completion.context.JavaAiCompletionUtils
import ai.grazie.code.features.java.completion.context.providers.JavaImportsProvider
import ai.grazie.code.features.java.completion.context.providers.JavaPackageProvider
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
 * Unless a cache is passed in, each instance builds its own package cache; handing the same cache
 * to several providers lets them share entries.
 */
class JavaImportReferenceProvider(
    private val fileSystemProviderSelect: FileSystemProvider.Select<Path>,
    private val fileSystemProviderRead: FileSystemProvider.Read<Path>,
    private val textSearchProviderPlain: TextSearchProvider.Plain<Path>,
    private val textSearchProviderRegex: TextSearchProvider.Regex<Path>,
    private val fileSearch: FileSearchProvider<Path>,
    private val packageProvider: JavaPackageProvider<Path>,
    private val importsProvider: JavaImportsProvider<Path>,
    private val languageProvider: LanguageProvider<Path>,
    private val packageCache: SuspendableCache<String, List<Path>> =
        Caching.suspendable(500, 60000)
) : ReferenceProvider<Path, Path> {
    override suspend fun isApplicable(path: Path): Boolean {
        // Only an exact match with Language.java qualifies, so a path with any other language
        // result is declined.
        return languageProvider.language(path) == Language.java
    }

    /**
     * Only the upstream stages run on Dispatchers.IO because of flowOn; the collector keeps its
     * own dispatcher. The call passes a limit of 100 and a 30-second timeout through unchanged.
     */
    @OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)
    override suspend fun collectReferences(path: Path): Flow<Path> =
        JavaAiCompletionUtils.collectImportedFiles(
            root = path,
            hiddenPath = null,
            fileSystemProviderSelect = fileSystemProviderSelect,
            fileSystemProviderRead = fileSystemProviderRead,
            textSearchProviderPlain = textSearchProviderPlain,
            textSearchProviderRegex = textSearchProviderRegex,
            fileSearch = fileSearch,
            packageProvider = packageProvider,
            importsProvider = importsProvider,
            max = 100,
            timeout = 30.seconds,
            packageCache = packageCache
        ).flowOn(Dispatchers.IO)

    /**
     * Returns null for every reference, whatever path is given, so this provider contributes paths
     * but no text.
     */
    override suspend fun text(path: Path, reference: Path): String? {
        return null
    }
}
