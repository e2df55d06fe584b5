package ai.grazie.code.features.resolve

import ai.grazie.code.files.model.FileMetadata
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.insight.model.DefinitionsProvider
import ai.grazie.code.insight.model.SourcePosition
import ai.grazie.code.insight.model.SymbolCollector
import ai.grazie.code.insight.model.SymbolDefinition
import ai.grazie.code.insight.model.WorkspaceProvider

import java.util.concurrent.ConcurrentHashMap

import kotlin.coroutines.cancellation.CancellationException

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow

/**
 * The symbols that the files under [root] declare, by name, as the [symbolCollectors] find them. [build] walks
 * the workspace: paths that [workspaceProvider] excludes, files larger than [maxFileSize] bytes and folders
 * deeper than [maxDepth] are skipped, and at most [maxFilesProcessed] files are read.
 */
open class SymbolIndex<Path>(
    val root: Path?,
    private val symbolCollectors: List<SymbolCollector<Path>>,
    val selectFileSystem: FileSystemProvider.Select<Path>,
    private val readFileSystem: FileSystemProvider.Read<Path>,
    val languageProvider: LanguageProvider<Path>,
    val workspaceProvider: WorkspaceProvider<Path>,
    private val maxFileSize: Long = DEFAULT_MAX_FILE_SIZE,
    private val maxDepth: Int = Int.MAX_VALUE,
    private val maxFilesProcessed: Int = Int.MAX_VALUE,
) : DefinitionsProvider<SourcePosition<Path>> {
    private val symbolsByFile = ConcurrentHashMap<Path & Any, List<SymbolDefinition>>()
    private val filesByName = ConcurrentHashMap<String, MutableSet<Path & Any>>()

    /** The number of files that have symbols in the index. */
    val size: Int get() = symbolsByFile.size

    /** Indexes the files under [root]. */
    suspend fun build() {
        var processed = 0
        suspend fun visit(path: Path & Any, depth: Int) {
            if (processed >= maxFilesProcessed || workspaceProvider.isExcluded(path)) return
            when (selectFileSystem.metadata(path)?.type) {
                FileMetadata.FileType.Directory ->
                    if (depth < maxDepth) selectFileSystem.list(path).sorted(selectFileSystem).forEach { visit(it!!, depth + 1) }

                FileMetadata.FileType.File ->
                    if (readFileSystem.size(path) <= maxFileSize && index(path)) processed++

                null -> {}
            }
        }
        visit(checkNotNull(root) { "The index has no root to build from" }, 0)
    }

    /** The declarations named [name]. */
    fun find(name: String): List<SourcePosition<Path>> =
        filesByName[name].orEmpty().flatMap { file ->
            symbolsByFile[file].orEmpty().filter { it.name == name }.map { SourcePosition<Path>(file, it.offset) }
        }

    override suspend fun getDefinitions(name: String): Flow<SourcePosition<Path>> = find(name).asFlow()

    /** The declarations whose names [predicate] accepts, with their names. */
    fun find(predicate: (String) -> Boolean): List<Pair<String, SourcePosition<Path>>> =
        filesByName.keys.filter(predicate).sorted().flatMap { name -> find(name).map { name to it } }

    /** The symbols of [path] in the index. */
    fun symbols(path: Path & Any): List<SymbolDefinition> = symbolsByFile[path].orEmpty()

    /** Collects the symbols of [path] anew; false when no collector applies to it. */
    protected suspend fun index(path: Path & Any): Boolean {
        val collector = symbolCollectors.firstOrNull { it.isApplicable(path) } ?: return false
        val symbols = try {
            collector.collectSymbols(path)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A file that cannot be read or parsed keeps no symbols; the rest of the index is built.
            emptyList()
        }
        // The new symbols are in place before the stale names go, so lookups meanwhile never miss the file.
        val old = symbolsByFile.put(path, symbols)
        symbols.forEach { filesByName.computeIfAbsent(it.name) { ConcurrentHashMap.newKeySet() }.add(path) }
        val names = symbols.mapTo(HashSet()) { it.name }
        old?.filter { it.name !in names }?.forEach { filesByName[it.name]?.remove(path) }
        return true
    }

    protected fun remove(path: Path & Any) {
        symbolsByFile.remove(path)?.forEach { filesByName[it.name]?.remove(path) }
    }

    private fun List<Path>.sorted(select: FileSystemProvider.Select<Path>): List<Path> =
        sortedBy { select.toAbsolutePathString(it) }

    companion object {
        const val DEFAULT_MAX_FILE_SIZE: Long = 10L * 1024 * 1024
    }
}
