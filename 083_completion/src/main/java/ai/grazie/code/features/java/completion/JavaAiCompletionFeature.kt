/*
 * Builds the request parameters for single-line AI completion in Java files, using the text of the
 * current file plus extra context from other files. `prepareParameters` splits the document at the
 * caret and resolves the workspace root. It then collects context through the branch of
 * `collectContexts` chosen by `contextCollectionStrategy`, cut off by `contextCollectionTimeout`,
 * and writes each context path relative to that root. The package- and import-based strategies are
 * inner classes built on `collectNearbyFiles` and `collectImportedFiles`. Both of those locate
 * package directories through `findPackageDirs`, whose results are kept in the shared
 * `packageCache` under the package name.
 */
package ai.grazie.code.features.java.completion

import ai.grazie.code.activity.model.EditorActivityProvider
import ai.grazie.code.features.common.completion.AiOneLineCompletionTaskFeature
import ai.grazie.code.features.common.completion.CollectedContext
import ai.grazie.code.features.common.completion.cachedIn
import ai.grazie.code.features.common.completion.distinct
import ai.grazie.code.features.common.completion.prepareOneLineCompleteJetParams
import ai.grazie.code.features.common.completion.splitIntoPrefixAndSuffix
import ai.grazie.code.features.common.completion.strategies.DirectoryStrategy
import ai.grazie.code.features.common.completion.strategies.FileContextCollectorHelper
import ai.grazie.code.features.common.completion.strategies.FullLineRagContextStrategy
import ai.grazie.code.features.common.completion.strategies.IntersectionOverUnionStrategy
import ai.grazie.code.features.common.completion.strategies.PathDistanceStrategy
import ai.grazie.code.features.common.completion.strategies.RAGSettings
import ai.grazie.code.features.common.completion.strategies.RecentFilesSnippetsStrategy
import ai.grazie.code.features.common.completion.strategies.TFIDFStrategy
import ai.grazie.code.features.common.completion.strategies.succeededBy
import ai.grazie.code.features.common.completion.strategies.take
import ai.grazie.code.features.common.completion.takeUntilTimeout
import ai.grazie.code.features.java.completion.providers.JavaDeclarationsProvider
import ai.grazie.code.features.java.completion.providers.JavaImportsProvider
import ai.grazie.code.features.java.completion.providers.JavaPackageProvider
import ai.grazie.code.features.java.completion.providers.RegexJavaImportsProvider
import ai.grazie.code.features.java.completion.providers.RegexJavaPackageProvider
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.files.model.TextSearchProvider
import ai.grazie.code.insight.model.WorkspaceProvider
import ai.grazie.model.nlp.encoder.TextEncoder
import ai.grazie.model.task.id.TaskID
import ai.grazie.model.task.library.code.CodeOneLineCompleteTask
import ai.grazie.utils.cache.Caching
import ai.grazie.utils.cache.SuspendableCache
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flatMapConcat
import kotlinx.coroutines.flow.flatMapMerge
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.toList

/**
 * One instance serves a single fixed strategy. The package and import providers default to the
 * regex-based implementations over `documentProvider`, and `iouThresholdForCombined` is read only
 * by the combined IoU strategy.
 */
open class JavaAiCompletionFeature<Path : Any, Document : Any>(
    private val fileSystemProviderSelect: FileSystemProvider.Select<Path>,
    private val fileSystemProviderRead: FileSystemProvider.Read<Path>,
    private val documentProvider: DocumentProvider<Path, Document>,
    private val languageProvider: LanguageProvider<Path>,
    private val textSearchProviderPlain: TextSearchProvider.Plain<Path>,
    private val textSearchProviderRegex: TextSearchProvider.Regex<Path>,
    private val workspaceProvider: WorkspaceProvider<Path>,
    private val fileSearch: WorkspaceProvider.FileSearch<Path>,
    private val editorActivityProvider: EditorActivityProvider<Path>,
    private val declarationsProvider: JavaDeclarationsProvider<Path>,
    private val packageProvider: JavaPackageProvider<Path> = RegexJavaPackageProvider(documentProvider),
    private val importsProvider: JavaImportsProvider<Path> = RegexJavaImportsProvider(documentProvider),
    private val encoder: TextEncoder,
    private val contextCollectionStrategy: ContextCollectionStrategy,
    private val contextCollectionTimeout: Duration = 500.milliseconds,
    private val searchEverywhereTimeout: Duration = 300.milliseconds,
    private val iouThresholdForCombined: Double = 0.1,
    private val packageCache: SuspendableCache<String, List<Path>> = Caching.suspendable(500, 60 * 1000)
) : AiOneLineCompletionTaskFeature<Path, CodeOneLineCompleteTask.Jet.Params> {

    /**
     * Used only when `collectNearbyFiles` is asked to walk the directory hierarchy.
     */
    private val fileContextCollectorHelper = FileContextCollectorHelper(
        fileSystemProviderSelect, workspaceProvider, languageProvider
    )

    /**
     * Applicability depends only on the language reported for the path; the offset is ignored.
     */
    override suspend fun applicableForOneLineCompletion(path: Path, offset: Int): Boolean =
        languageProvider.language(path) == Language.Java

    /**
     * The same task ID is returned for every path and offset.
     */
    override suspend fun taskID(path: Path, offset: Int): TaskID =
        CodeOneLineCompleteTask.name tag CodeOneLineCompleteTask.Jet.Java.Default.tag

    /**
     * Selects which branch of `collectContexts` runs; each constant maps to exactly one branch
     * there.
     */
    enum class ContextCollectionStrategy {
        File,
        Directory,
        PackageDistance,
        PathDistance,
        PackagePublicDeclarations,
        ImportedDeclarations,
        PackagePublicAndImportedDeclarations,
        IntersectionOverUnion,
        IouFileAndPackagePublicAndImportedDeclarations,
        RecentFilesSnippets,
        FullLineRag;

        /**
         * Directory and PathDistance take their text from the shared strategy classes, passing
         * "Java"; the other descriptions are fixed strings.
         */
        val description: String get() = when (this) {
            File -> "Current file"
            Directory -> DirectoryStrategy.description("Java")
            PathDistance -> PathDistanceStrategy.description("Java")
            PackageDistance -> "Java files from the current and nearby packages"
            PackagePublicDeclarations -> "Java declarations from the current package"
            ImportedDeclarations -> "Java declarations from files containing imported items"
            PackagePublicAndImportedDeclarations -> "PackagePublicDeclarations, then ImportedDeclarations"
            IntersectionOverUnion -> "top-10 files by IoU metric `len(file_lines & other_file_lines) / len(file_lines | other_file_lines)`"

            IouFileAndPackagePublicAndImportedDeclarations ->
                "One best Java file by IoU metric if its IoU is greater or equal than a configurable threshold, then as by PackagePublicAndImportedDeclarations"

            RecentFilesSnippets -> "Best snippets from recent files by fixed window IoU metric"
            FullLineRag -> "Best chunks from recent and nearby files by fixed window IoU metric"
        }
    }

    /**
     * Returns null when the path has no document or no workspace root, and both checks happen
     * before any context collection starts.
     */
    override suspend fun prepareParameters(path: Path, offset: Int): CodeOneLineCompleteTask.Jet.Params? {
        val document = documentProvider.document(path) ?: return null
        val documentText = documentProvider.text(document).toString()
        // Prefix is the text before `offset` and suffix is the text after it, as split by the
        // shared helper.
        val (prefix, suffix) = splitIntoPrefixAndSuffix(documentText, offset)

        val root = workspaceProvider.findWorkspaceRoot(path) ?: return null

        val contextFlow = collectContexts(path, offset)
        // Whatever the flow yields is bounded by `contextCollectionTimeout`, so slow strategies
        // contribute only part of their output.
        val context = takeUntilTimeout(contextFlow, contextCollectionTimeout)

        // Context files are identified to the model by their path relative to the workspace root
        // found above.
        return prepareOneLineCompleteJetParams(encoder, prefix, suffix, path, context) { contextPath ->
            fileSystemProviderSelect.relativePath(root, contextPath)
        }
    }

    /**
     * Strategy objects are created fresh on every call, so only `packageCache` carries state
     * between completions.
     */
    override suspend fun collectContexts(path: Path, offset: Int): Flow<CollectedContext<Path>> =
        when (contextCollectionStrategy) {
            // No extra context is added; the request relies only on the prefix and suffix of the
            // current file.
            ContextCollectionStrategy.File -> emptyFlow()
            ContextCollectionStrategy.Directory -> directoryStrategy().collectContexts(path, offset)
            ContextCollectionStrategy.PathDistance -> pathDistanceStrategy().collectContexts(path, offset)
            // Walks the directory hierarchy from the package directories and emits each file's
            // full text; files without a document are dropped by `mapNotNull`.
            ContextCollectionStrategy.PackageDistance -> collectNearbyFiles(path, walkDirsHierarchy = true)
                .mapNotNull { file ->
                    documentProvider.document(file)?.let { CollectedContext(file, documentProvider.text(it).toString()) }
                }
            ContextCollectionStrategy.PackagePublicDeclarations -> PackagePublicDeclarationsStrategy().collectContexts(path, offset)
            ContextCollectionStrategy.ImportedDeclarations -> ImportedDeclarationsStrategy().collectContexts(path, offset)

            // Current-package public declarations come first, then imported ones. The current
            // package is excluded from the import step; if the package name is null, no imported
            // package is excluded.
            ContextCollectionStrategy.PackagePublicAndImportedDeclarations -> {
                val packagePublic = PackagePublicDeclarationsStrategy()
                val packageName = packageProvider.getPackageName(path)
                val importedDeclarations = ImportedDeclarationsStrategy(excludingPackage = packageName)
                packagePublic.succeededBy(importedDeclarations).collectContexts(path, offset)
            }
            // Gets 100 ms less than the whole budget, clamped at zero: with the default 500 ms it
            // runs for 400 ms, and with 50 ms it gets 0. No IoU threshold is passed here.
            ContextCollectionStrategy.IntersectionOverUnion -> IntersectionOverUnionStrategy(
                languages = listOf(Language.Java),
                fileSystemProviderSelect, documentProvider, languageProvider, workspaceProvider,
                timeout = (contextCollectionTimeout - 100.milliseconds).coerceAtLeast(Duration.ZERO),
            ).collectContexts(path, offset)

            // The threshold filter and half the budget minus 100 ms apply here; with the 500 ms
            // default that is 250 − 100 = 150 ms. `take(1)` keeps at most the single best IoU
            // file, ahead of the package and import contexts.
            ContextCollectionStrategy.IouFileAndPackagePublicAndImportedDeclarations -> {
                val intersectionOverUnion = intersectionOverUnionStrategy(
                    iouThresholdForCombined, contextCollectionTimeout / 2
                ).take(1)

                // The order of the chain decides the order of emitted contexts, and so what
                // survives the timeout in `prepareParameters`.
                val packagePublic = intersectionOverUnion.succeededBy(PackagePublicDeclarationsStrategy())
                val packageName = packageProvider.getPackageName(path)
                val importedDeclarations = ImportedDeclarationsStrategy(excludingPackage = packageName)
                packagePublic.succeededBy(importedDeclarations).collectContexts(path, offset)
            }

            ContextCollectionStrategy.RecentFilesSnippets -> recentFilesSnippetsStrategy().collectContexts(path, offset)

            ContextCollectionStrategy.FullLineRag -> fullLineRagContextStrategy().collectContexts(path, offset)
        }

    /**
     * Strategies below are restricted to Java and reuse the providers injected into this feature.
     */
    private fun directoryStrategy() = DirectoryStrategy(
        languages = listOf(Language.Java),
        fileSystemProviderSelect, fileSystemProviderRead, documentProvider, languageProvider,
    )

    private fun pathDistanceStrategy() = PathDistanceStrategy(
        languages = listOf(Language.Java),
        fileSystemProviderSelect, workspaceProvider, documentProvider, languageProvider,
    )

    /**
     * Same 100 ms margin and zero clamp as the IntersectionOverUnion branch, but applied to the
     * caller-supplied timeout and with a threshold.
     */
    private fun intersectionOverUnionStrategy(threshold: Double, timeout: Duration) = IntersectionOverUnionStrategy(
        languages = listOf(Language.Java),
        fileSystemProviderSelect, documentProvider, languageProvider, workspaceProvider,
        timeout = (timeout - 100.milliseconds).coerceAtLeast(Duration.ZERO),
        iouThreshold = threshold,
    )

    /**
     * Receives the full `contextCollectionTimeout`, without the 100 ms margin used by the IoU
     * strategies.
     */
    private fun recentFilesSnippetsStrategy() = RecentFilesSnippetsStrategy(
        languages = listOf(Language.Java),
        documentProvider, languageProvider, editorActivityProvider, contextCollectionTimeout
    )

    /**
     * Uses default `RAGSettings` and the editor activity provider as its source of document
     * activity.
     */
    private fun fullLineRagContextStrategy() = FullLineRagContextStrategy(
        languages = listOf(Language.Java),
        documentProvider, languageProvider,
        fileSystemProviderSelect, workspaceProvider,
        documentActivityProvider = editorActivityProvider,
        encoder = encoder,
        timeout = contextCollectionTimeout,
        ragSettings = RAGSettings(),
    )

    /**
     * Looks only at the file's own package directories, without walking subdirectories, and emits
     * each file's public declarations rather than its full text.
     */
    private inner class PackagePublicDeclarationsStrategy :
        ai.grazie.code.features.common.completion.strategies.ContextCollectionStrategy<Path> {

        override suspend fun collectContexts(path: Path, offset: Int): Flow<CollectedContext<Path>> =
            collectNearbyFiles(path, walkDirsHierarchy = false)
                .map { file -> CollectedContext(file, declarationsProvider.publicDeclarations(file)) }
    }

    /**
     * Emits the full declarations of files in imported packages; the file being completed is
     * already filtered out by `collectImportedFiles`.
     */
    private inner class ImportedDeclarationsStrategy(
        val excludingPackage: String? = null
    ) : ai.grazie.code.features.common.completion.strategies.ContextCollectionStrategy<Path> {

        override suspend fun collectContexts(path: Path, offset: Int): Flow<CollectedContext<Path>> =
            collectImportedFiles(path, excludingPackage)
                .map { file -> CollectedContext(file, declarationsProvider.declarations(file)) }
    }

    private fun tfIdfStrategy() = TFIDFStrategy(
        languages = listOf(Language.Java),
        fileSystemProviderSelect, documentProvider, languageProvider, workspaceProvider,
        timeout = (contextCollectionTimeout - 100.milliseconds).coerceAtLeast(Duration.ZERO)
    )

    /**
     * Return nearby files within same package and its subpackages (match by path suffix)
     */
    suspend fun collectNearbyFiles(fileAddress: Path, walkDirsHierarchy: Boolean): Flow<Path> {
        // A path with no parent yields no nearby files.
        val fileDir = fileSystemProviderSelect.parent(fileAddress) ?: return emptyFlow()
        val originalPackage = packageProvider.getPackageName(fileAddress)
        // Without a package name, only the file's own directory is searched.
        val directoriesFlow: Flow<Path> = if (originalPackage == null) {
            flowOf(fileDir)
        } else {
            // The file's own directory is emitted first and removed from the search results, so it
            // appears exactly once and is read before other directories of the same package.
            findPackageDirs(originalPackage)
                .filter { it != fileDir }
                .onStart { emit(fileDir) }
        }

        // `toList()` waits for the whole package-directory lookup before the hierarchy traversal
        // starts; the non-walking branch stays lazy.
        val pathToCheck = if (walkDirsHierarchy) {
            fileContextCollectorHelper.traverseAllProjectDirectoriesFrom(directoriesFlow.toList())
        } else {
            directoriesFlow
        }
        // `flatMapConcat` lists directories one after another in the order above, and the file
        // being completed is never returned as its own context.
        return pathToCheck.flatMapConcat { dir -> fileSystemProviderSelect.children(dir) }
            .filter { it != fileAddress }
    }

    /**
     * Collects files the [fileAddress] imports.
     */
    suspend fun collectImportedFiles(fileAddress: Path, excludingPackage: String? = null): Flow<Path> =
        groupImportsByPackage(importsProvider.collectImports(fileAddress))
            .entries
            .asFlow()
            .filter { (packageName, _) -> packageName != excludingPackage }
            .flatMapMerge { (packageName, _) ->
                findPackageDirs(packageName)
                    .flatMapConcat { dir -> fileSystemProviderSelect.children(dir) }
                    .filter { it != fileAddress }
            }

    /**
     * The path search is tried first with at most 50 results. The text search is used only when
     * the path search returns null. Either flow is cached under the package name in
     * `packageCache`.
     */
    private suspend fun findPackageDirs(packageName: String): Flow<Path> =
        (findPackageDirsByFilePathSearch(packageName, limit = 50)
            ?: findPackageDirsByPackageDirectiveTextSearch(packageName))
            .cachedIn(cache = packageCache, key = packageName)

    /**
     * Example: "com.example.util" gives [com, example, util]; a directory ending in
     * com/example/util is kept, while one ending only in example/util or util is dropped.
     */
    internal suspend fun findPackageDirsByFilePathSearch(packageName: String, limit: Int): Flow<Path>? {
        val targetDirComponents = packageName.split('.').takeIf { it.isNotEmpty() } ?: return null
        // The search limit applies before the suffix filter, so fewer than `limit` directories may
        // remain.
        val paths = fileSearch.searchFiles(targetDirComponents, WorkspaceProvider.FileSearch.Type.Directories, limit)
        // keep only directories whose trailing path components match the package
        return paths.filter { dir ->
            fileSystemProviderSelect.pathComponents(dir).takeLast(targetDirComponents.size) == targetDirComponents
        }.distinct()
    }

    /**
     * Matches only the exact text "package <name>;" with a single space and no space before the
     * semicolon. Each matching file yields its parent directory, and every directory is emitted
     * once.
     */
    internal suspend fun findPackageDirsByPackageDirectiveTextSearch(packageName: String): Flow<Path> =
        with(TextSearchProvider) {
            textSearchProviderPlain
                .searchEverywhere("package $packageName;")
                .distinctPaths()
                .mapNotNull { fileSystemProviderSelect.parent(it) }
                .distinct()
        }

    companion object {
        /**
         * Example: "import java.util.List;" becomes ("java.util", "List"). Wildcard imports and
         * names without a dot are dropped. Packages keep the order in which they first appear.
         */
        internal suspend fun groupImportsByPackage(importDirectives: Flow<String>): Map<String, List<String>> {
            val groupedImports = importDirectives
                .map { it.removePrefix("import ").removeSuffix(";") }
                .filter { !it.contains("*") }
                .mapNotNull {
                    // A name with no dot has no package part, so it is skipped.
                    val index = it.lastIndexOf(".").takeUnless { it == -1 } ?: return@mapNotNull null
                    it.substring(0, index) to it.substring(index + 1)
                }
                .toList()
                .groupBy({ (packageName, _) -> packageName}) { (_, className) -> className }

            // Repeated imports of the same class collapse to one entry per package, in first-seen
            // order.
            return groupedImports.mapValues { (_, classNames) -> classNames.distinct() }
        }
    }
}
