/*
 * Supplies context for single-line Python code completion: it checks the file language, splits the
 * open document at the caret into prefix and suffix, and gathers related files as context within a
 * time limit before building the request parameters. One enum value passed to the constructor
 * chooses the context source. Most values delegate to shared strategy classes, while the two
 * import-based values resolve each import of the current file to files on disk. Import resolution
 * tries the importing file's directory first, then each workspace root, then a bounded workspace
 * file search whose results are cached per imported name.
 */
package ai.grazie.code.features.python.completion

import ai.grazie.code.activity.model.EditorActivityProvider
import ai.grazie.code.features.common.completion.AiOneLineCompletionTaskFeature
import ai.grazie.code.features.common.completion.CollectedContext
import ai.grazie.code.features.common.completion.cachedIn
import ai.grazie.code.features.common.completion.distinct
import ai.grazie.code.features.common.completion.prepareOneLineCompleteJetParams
import ai.grazie.code.features.common.completion.splitIntoPrefixAndSuffix
import ai.grazie.code.features.common.completion.strategies.DirectoryStrategy
import ai.grazie.code.features.common.completion.strategies.FullLineRagContextStrategy
import ai.grazie.code.features.common.completion.strategies.IntersectionOverUnionStrategy
import ai.grazie.code.features.common.completion.strategies.PathDistanceStrategy
import ai.grazie.code.features.common.completion.strategies.RAGSettings
import ai.grazie.code.features.common.completion.strategies.RecentFilesSnippetsStrategy
import ai.grazie.code.features.common.completion.strategies.TFIDFStrategy
import ai.grazie.code.features.common.completion.takeUntilTimeout
import ai.grazie.code.features.python.completion.providers.PythonDeclarationsProvider
import ai.grazie.code.features.python.completion.providers.PythonImportsProvider
import ai.grazie.code.features.python.completion.providers.PythonImportsProvider.ImportedQualifiedName
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.insight.model.WorkspaceProvider
import ai.grazie.model.nlp.encoder.TextEncoder
import ai.grazie.model.task.id.TaskID
import ai.grazie.model.task.library.code.CodeOneLineCompleteTask
import ai.grazie.utils.cache.Caching
import ai.grazie.utils.cache.SuspendableCache
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flatMapConcat
import kotlinx.coroutines.flow.flatMapMerge
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.onEmpty

/**
 * Generic over the host's path and document types. The default timeouts are 500 ms for all context
 * collection and 300 ms for each workspace file search. searchCache holds file-search results
 * keyed by the imported name.
 */
open class PythonAiCompletionFeature<Path: Any, Document>(
    private val fileSystemProviderSelect: FileSystemProvider.Select<Path>,
    private val fileSystemProviderRead: FileSystemProvider.Read<Path>,
    private val documentProvider: DocumentProvider<Path, Document>,
    private val languageProvider: LanguageProvider<Path>,
    private val workspaceProvider: WorkspaceProvider<Path>,
    private val fileSearch: WorkspaceProvider.FileSearch<Path>,
    private val editorActivityProvider: EditorActivityProvider<Path>,
    private val importsProvider: PythonImportsProvider<Path>,
    private val declarationsProvider: PythonDeclarationsProvider<Path>,
    private val encoder: TextEncoder,
    private val contextCollectionStrategy: ContextCollectionStrategy,
    private val contextCollectionTimeout: Duration = 500.milliseconds,
    private val searchEverywhereTimeout: Duration = 300.milliseconds,
    private val declarationOptions: PythonDeclarationsProvider.DeclarationOptions = PythonDeclarationsProvider.DeclarationOptions(),
    private val searchCache: SuspendableCache<ImportedQualifiedName, List<Path>> = Caching.suspendable(
        500,
        60 * 1000
    ),
): AiOneLineCompletionTaskFeature<Path, CodeOneLineCompleteTask.Jet.Params> {
    /**
     * Only the language reported for the path decides the answer; the offset is ignored.
     */
    override suspend fun applicableForOneLineCompletion(path: Path, offset: Int): Boolean {
        return languageProvider.language(path) == Language.Python
    }

    /**
     * Returns the same Python task tag for every path and offset.
     */
    override suspend fun taskID(path: Path, offset: Int): TaskID {
        return CodeOneLineCompleteTask.name.tag(CodeOneLineCompleteTask.Jet.Python.Default.tag)
    }

    /**
     * Selects the context source used by collectContexts. getDescription gives each entry a
     * readable label, and two of those labels come from the strategy classes themselves.
     */
    @Suppress("UNUSED", "ENUM_ENTRY_NAME_CASE")
    enum class ContextCollectionStrategy {
        File, Directory, PathDistance, IntersectionOverUnion, TFIDF,
        ImportedModulesAndPackages, ImportedModulesAndPackagesDeclarations,
        RecentFilesSnippets, FullLineRag;

        fun getDescription(): String = when (this) {
            File -> "Current file"
            Directory -> DirectoryStrategy.description("Python")
            PathDistance -> PathDistanceStrategy.description("Python")
            IntersectionOverUnion -> "top-10 files by IoU metric `len(file_lines & other_file_lines) / len(file_lines | other_file_lines)`"
            TFIDF -> "top-5 files by TF-IDF metric among 20 nearest files"
            ImportedModulesAndPackages -> "Python files from the imported modules and packages"
            ImportedModulesAndPackagesDeclarations -> "Python declarations from the imported modules and packages"
            RecentFilesSnippets -> "Best snippets from recent files by fixed window IoU metric"
            FullLineRag -> "Best chunks from recent and nearby files by fixed window IoU metric"
        }
    }

    /**
     * Returns null when the path has no document or no workspace root is found. Context files are
     * named in the request by their path relative to that root.
     */
    override suspend fun prepareParameters(path: Path, offset: Int): CodeOneLineCompleteTask.Jet.Params? {
        val document = documentProvider.document(path) ?: return null
        val documentText = documentProvider.text(document).toString()
        val (prefix, suffix) = splitIntoPrefixAndSuffix(documentText, offset)
        val projectRoot = workspaceProvider.findWorkspaceRoot(path) ?: return null
        val order = collectContexts(path, offset)
        // The context flow is bounded by contextCollectionTimeout, so a slow strategy contributes
        // less context instead of holding up the request.
        val filtered = takeUntilTimeout(order, contextCollectionTimeout)
        return prepareOneLineCompleteJetParams(
            encoder,
            prefix,
            suffix,
            path,
            filtered
        ) { contextPath ->
            fileSystemProviderSelect.toRelativeString(projectRoot, contextPath)
        }
    }

    /**
     * Open so that subclasses can supply other context. Each call builds a fresh strategy object,
     * so the only state kept between completions is the search cache.
     */
    open suspend fun collectContexts(path: Path, offset: Int): Flow<CollectedContext<Path>> {
        return when (contextCollectionStrategy) {
            // Adds no extra files, so the request carries only the current file's prefix and
            // suffix.
            ContextCollectionStrategy.File -> emptyFlow()
            ContextCollectionStrategy.Directory -> DirectoryStrategy(
                listOf(Language.Python),
                fileSystemProviderSelect,
                fileSystemProviderRead,
                documentProvider,
                languageProvider
            ).collectContexts(path, offset)
            ContextCollectionStrategy.PathDistance -> PathDistanceStrategy(
                listOf(Language.Python),
                fileSystemProviderSelect,
                workspaceProvider,
                documentProvider,
                languageProvider
            ).collectContexts(path, offset)
            // These two strategies get 100 ms less than the overall timeout, floored at zero. With
            // the 500 ms default they get 400 ms; with an 80 ms timeout they get zero.
            ContextCollectionStrategy.IntersectionOverUnion -> IntersectionOverUnionStrategy(
                listOf(Language.Python),
                fileSystemProviderSelect,
                documentProvider,
                languageProvider,
                workspaceProvider,
                (contextCollectionTimeout - 100.milliseconds).coerceAtLeast(Duration.ZERO)
            ).collectContexts(path, offset)
            ContextCollectionStrategy.TFIDF -> TFIDFStrategy(
                listOf(Language.Python),
                fileSystemProviderSelect,
                documentProvider,
                languageProvider,
                workspaceProvider,
                (contextCollectionTimeout - 100.milliseconds).coerceAtLeast(Duration.ZERO)
            ).collectContexts(path, offset)
            // Sends the full text of each resolved file and skips files whose text cannot be read.
            ContextCollectionStrategy.ImportedModulesAndPackages -> collectImportedModulesAndPackages(path).mapNotNull { file ->
                fileSystemProviderRead.readText(file)?.let { CollectedContext(file, it) }
            }
            // Sends only the declarations extracted from each resolved file instead of its whole
            // text, and skips files that yield none.
            ContextCollectionStrategy.ImportedModulesAndPackagesDeclarations -> collectImportedModulesAndPackages(path).mapNotNull { file ->
                declarationsProvider.collectDeclarations(file, declarationOptions)?.let { CollectedContext(file, it) }
            }
            ContextCollectionStrategy.RecentFilesSnippets -> RecentFilesSnippetsStrategy(
                listOf(Language.Python),
                documentProvider,
                languageProvider,
                editorActivityProvider,
                contextCollectionTimeout
            ).collectContexts(path, offset)
            ContextCollectionStrategy.FullLineRag -> FullLineRagContextStrategy(
                listOf(Language.Python),
                documentProvider,
                languageProvider,
                fileSystemProviderSelect,
                workspaceProvider,
                editorActivityProvider,
                encoder,
                contextCollectionTimeout,
                RAGSettings()
            ).collectContexts(path, offset)
        }
    }

    /**
     * Turns each import of the current file into Python files. Imports are resolved concurrently,
     * so output order is not fixed. A resolved directory expands into every .py file under it, and
     * the current file and repeated paths are removed.
     */
    private suspend fun collectImportedModulesAndPackages(path: Path): Flow<Path> {
        // The chained onEmpty calls form a fallback. Workspace roots are tried only when the
        // importing file's directory resolves nothing, and file search runs only when the roots
        // also give nothing. A plain import such as utils is therefore tried first next to the
        // current file.
        return importsProvider.collectImports(path)
            .flatMapMerge { iqn ->
                resolveImportSourceStartingFromWorkspaceRoots(iqn).let { fromRoots ->
                    resolveRelativeImportSource(path, iqn)
                        .onEmpty { emitAll(fromRoots) }
                        .onEmpty { emitAll(resolveImportSourceByFileSearch(iqn)) }
                }
            }
            .flatMapConcat { root ->
                flow {
                    with(fileSystemProviderSelect) {
                        // A resolved module is a file and is used as is; a package is a directory
                        // and is walked for .py files.
                        if (isFile(root)) {
                            emit(root)
                        } else {
                            findFilesByExtension(root, "py").collect { emit(it) }
                        }
                    }
                }
            }
            .filter { it != path }
            .distinct()
    }

    /**
     * Resolves against the directory that contains the current file. A file with no parent
     * resolves nothing.
     */
    private suspend fun resolveRelativeImportSource(path: Path, iqn: ImportedQualifiedName): Flow<Path> {
        return fileSystemProviderSelect.parent(path)?.let { resolveImportSourceFrom(it, iqn) } ?: emptyFlow()
    }

    /**
     * Skipped for imports that start with "." because those resolve only relative to the current
     * file. Results from all roots are merged.
     */
    private suspend fun resolveImportSourceStartingFromWorkspaceRoots(iqn: ImportedQualifiedName): Flow<Path> {
        return if (isRelativeImport(iqn)) emptyFlow() else
            workspaceProvider.workspaceRoots().flatMapMerge { wsRoot ->
                resolveImportSourceFrom(wsRoot, iqn)
            }
    }

    /**
     * Also skipped for relative imports. Results are stored in searchCache under iqn, so later
     * completions reuse the earlier search for the same import.
     */
    private suspend fun resolveImportSourceByFileSearch(iqn: ImportedQualifiedName): Flow<Path> {
        return if (isRelativeImport(iqn)) emptyFlow() else
            flow {
                emitAll(resolveImportSourceByFileSearch(iqn.source))
                val name = iqn.name
                // A name other than "*" may itself be a submodule, so the source extended by that
                // name is searched as well.
                if (name != null && name != "*") {
                    emitAll(resolveImportSourceByFileSearch(iqn.source + name))
                }
            }.cachedIn(searchCache, iqn)
    }

    /**
     * Emits up to two paths, each only when it exists under dir. The first is the source module or
     * package; the second, for a named import, is the source extended by the name.
     */
    private suspend fun resolveImportSourceFrom(dir: Path, iqn: ImportedQualifiedName): Flow<Path> {
        return flow {
            resolveImportSourceFrom(dir, iqn.source)?.let { emit(it) }
            val name = iqn.name
            if (name != null && name != "*") resolveImportSourceFrom(dir, iqn.source + name)?.let { emit(it) }
        }
    }

    /**
     * An empty source counts as not relative.
     */
    private fun isRelativeImport(iqn: ImportedQualifiedName): Boolean {
        val pathElement = iqn.source.firstOrNull()
        return pathElement == "."
    }

    private suspend fun resolveImportSourceByFileSearch(source: List<String>): Flow<Path> {
        // An empty source gives no results.
        val nameWithoutExtension = source.lastOrNull() ?: return emptyFlow()
        // Search hits for files and directories stop arriving after searchEverywhereTimeout.
        return takeUntilTimeout(
            fileSearch.searchFiles(source, WorkspaceProvider.FileSearch.Type.FilesAndDirectories, 50),
            searchEverywhereTimeout
        )
            .filter { file ->
                with (fileSystemProviderSelect) {
                    // A file matches when its name without the last extension equals the last
                    // source element, so "utils.py" matches "utils". A directory matches only when
                    // it directly contains an __init__.py file.
                    isFile(file) && getFileName(file)?.substringBeforeLast('.') == nameWithoutExtension
                            || isDirectory(file) && fromRelativeString(file, "__init__.py").let { isFile(it) }
                }
            }
    }

    /**
     * Walks from dir through the source elements and resolves the final element as a package or
     * module. It returns null as soon as a step finds no parent or no path. For example, ["a",
     * "b"] from a workspace root does no climbing, steps into "a", then resolves "b" there.
     */
    private suspend fun resolveImportSourceFrom(dir: Path, source: List<String>): Path? {
        var currentPath = dir
        // Leading "." elements mark a relative import: the first one is dir itself, each further one goes up a level
        source.indexOfFirst { it != "." }.let { if (it < 0) source.size else it }.let { relativeToElems ->
            repeat(relativeToElems - 1) {
                // Without leading dots the count is zero, so repeat runs no times. Climbing above
                // the top of the file system returns null.
                currentPath = fileSystemProviderSelect.parent(currentPath) ?: return null
            }
        }
        // Example: source [".", ".", "pkg", "mod"] climbs one level, walks into "pkg" and then
        // resolves "mod" there. When every element is ".", each dot after the first climbs a
        // level and nothing is dropped.
        for (element in source.drop(source.indexOfFirst { it != "." }.coerceAtLeast(0)).dropLast(1)) {
            // Intermediate elements are joined as plain path segments without checking that they
            // exist; only the final element is checked.
            currentPath = with(fileSystemProviderSelect) {
                fromRelativeString(currentPath, element)
            } ?: return null
        }
        return resolveLastImportedSourceElement(currentPath, source.last())
    }

    /**
     * A directory wins over a module of the same name. With last set to "utils", an existing
     * "utils" directory is returned even when "utils.py" also exists. Unlike the file search, this
     * step does not check the directory for __init__.py.
     */
    private suspend fun resolveLastImportedSourceElement(dir: Path, last: String): Path? {
        val packageDir = with(fileSystemProviderSelect) { fromRelativeString(dir, last) }
        if (fileSystemProviderSelect.isDirectory(packageDir)) return packageDir
        // Otherwise the module file named after last with ".py" added is returned if it exists,
        // else null.
        val moduleFile = with(fileSystemProviderSelect) { fromRelativeString(dir, "$last.py") }
        with(fileSystemProviderSelect) { return if (isFile(moduleFile)) moduleFile else null }
    }
}
