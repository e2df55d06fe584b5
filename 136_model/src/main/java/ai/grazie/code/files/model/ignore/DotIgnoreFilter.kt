package ai.grazie.code.files.model.ignore

import ai.grazie.code.files.model.FileMetadata
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.contains
import ai.grazie.code.files.model.filter.TraversalFilter
import ai.grazie.code.insight.model.WorkspaceAPI
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.io.readByteArray
import org.eclipse.jgit.ignore.IgnoreNode

/**
 * Ignores paths by the rules of dot-ignore files (`.gitignore` syntax). The rules of each ignore file apply to the
 * paths under the folder that holds it; a deeper file overrides a shallower one, and a path inside an ignored
 * folder is ignored too.
 */
class DotIgnoreFilter<Path> private constructor(
    private val select: FileSystemProvider.Select<Path>,
    private val read: FileSystemProvider.Read<Path>,
    private val findIgnoreFiles: suspend () -> Collection<Path>,
) {
    constructor(fs: FileSystemProvider.ReadOnly<Path>, ignoreFiles: Set<Path>) : this(fs, fs, { ignoreFiles })

    /** Uses the files named [ignoreFileNames] at the top of each root of [workspace]. */
    constructor(
        workspace: WorkspaceAPI<Path>,
        serialization: FileSystemProvider.Serialization<Path>,
        select: FileSystemProvider.Select<Path>,
        read: FileSystemProvider.Read<Path>,
        ignoreFileNames: List<String>,
    ) : this(select, read, {
        workspace.workspaceRoots().toList().flatMap { root -> ignoreFileNames.map { serialization.joinPath(root, it) } }
            .filter { select.exists(it) }
    })

    private class Rules<Path>(val folder: Path, val node: IgnoreNode)

    private val mutex = Mutex()
    private var rules: List<Rules<Path>>? = null

    private suspend fun rules(): List<Rules<Path>> = mutex.withLock {
        rules ?: findIgnoreFiles().mapNotNull<Path, Rules<Path>> { file ->
            val folder = select.parent(file) ?: return@mapNotNull null
            val node = IgnoreNode()
            read.inputStream(file).use { it.readByteArray() }.inputStream().use { node.parse(it) }
            Rules<Path>(folder, node)
        }.sortedBy { select.toAbsolutePathString(it.folder).length }.also { rules = it }
    }

    suspend fun isIgnored(path: Path): Boolean {
        val applicable = rules().filter { it.folder.contains(path, select) }
        if (applicable.isEmpty()) return false
        val top = applicable.first().folder
        val components = select.relativize(top, path)?.split('/')?.filter { it.isNotEmpty() } ?: return false
        val isDirectory = select.metadata(path)?.type == FileMetadata.FileType.Directory
        var entry = top
        // A path is ignored when it or one of its folders is ignored.
        return components.withIndex().any { (index, name) ->
            entry = select.joinPath(entry, name)
            isIgnored(applicable, entry, index < components.lastIndex || isDirectory)
        }
    }

    /** Asks the ignore files about [entry], the deepest first, until one of them decides. */
    private fun isIgnored(applicable: List<Rules<Path>>, entry: Path, isDirectory: Boolean): Boolean {
        for (rules in applicable.asReversed()) {
            val relative = select.relativize(rules.folder, entry)?.takeIf { it.isNotEmpty() } ?: continue
            when (rules.node.isIgnored(relative, isDirectory)) {
                IgnoreNode.MatchResult.IGNORED -> return true
                IgnoreNode.MatchResult.NOT_IGNORED -> return false
                else -> {}
            }
        }
        return false
    }

    companion object {
        val ALL_AI_IGNORE_FILE_NAMES: List<String> = listOf(".aiignore", ".aiexclude")
        val ALL_DOT_IGNORE_FILE_NAMES: List<String> = listOf(".gitignore") + ALL_AI_IGNORE_FILE_NAMES
    }
}

/** A filter that hides what this ignores. */
@JvmName("asTraversalFilter")
fun <Path> DotIgnoreFilter<Path>.toTraversalFilter(): TraversalFilter<Path> = TraversalFilter { path, _ -> !isIgnored(path) }

fun <Path> toTraversalFilter(filter: DotIgnoreFilter<Path>): TraversalFilter<Path> = filter.toTraversalFilter()

/** A filter over the dot-ignore files found at the top of each of [roots]. */
suspend fun <Path> createTopLevelDotIgnoreFilter(roots: Collection<Path>, fs: FileSystemProvider.ReadOnly<Path>): DotIgnoreFilter<Path> =
    DotIgnoreFilter(
        fs,
        roots.flatMap { root -> DotIgnoreFilter.ALL_DOT_IGNORE_FILE_NAMES.map { fs.joinPath(root, it) } }.filter { fs.exists(it) }.toSet(),
    )
