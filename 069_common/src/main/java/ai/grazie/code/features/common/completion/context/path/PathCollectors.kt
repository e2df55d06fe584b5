/*
 * Finds the files to take context from for a place being completed: the file itself, the other
 * files in its directory, workspace files walked outward from its directory, and recently opened
 * files, plus a collector that merges several of these. Each collector returns a cold flow of
 * ContextPath tagged with an origin string, and nothing is looked up until that flow is collected.
 * The directory and distance collectors filter candidates through isSuitable, which checks that
 * the path is a file, that its language is in the queried set and that it is within the byte-size
 * limit of PathCollector.Configuration. The directory, distance and recent collectors never emit
 * the path being completed itself. traverseAllProjectFilesFrom is a separate eager breadth-first
 * walk that returns workspace files as a list.
 */
package ai.grazie.code.features.common.completion.context.path

import ai.grazie.code.activity.model.EditorActivityProvider
import ai.grazie.code.features.common.completion.strategies.FileContextCollectorHelper
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.files.model.LanguageSet
import ai.grazie.code.insight.model.WorkspaceProvider
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flatMapConcat
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

/** The file itself. */
class CurrentPathCollector<Path> : PathCollector<Path> {
    /**
     * Emits exactly one path, tagged CurrentFile; the offset plays no part in the choice.
     */
    override fun paths(path: Path, offset: Int): Flow<ContextPath<Path>> = flowOf(ContextPath(path, "CurrentFile"))
}

/** The other files of [languages] in the directory of the file. */
class CurrentDirectoryFilesPathCollector<Path>(
    private val languages: LanguageSet,
    private val languageProvider: LanguageProvider<Path>,
    private val fileSystemProviderSelect: FileSystemProvider.Select<Path>,
    private val fileSystemProviderRead: FileSystemProvider.Read<Path>,
    private val configuration: PathCollector.Configuration = PathCollector.Configuration(),
) : PathCollector<Path> {
    override fun paths(path: Path, offset: Int): Flow<ContextPath<Path>> = flow {
        // A path without a parent gives an empty flow rather than an error.
        val parent = fileSystemProviderSelect.parent(path) ?: return@flow
        // isSuitable requires isFile, so subdirectories of the parent are dropped and only its
        // direct files are emitted, in the order the listing returns them.
        fileSystemProviderSelect.list(parent)
            .filter { it != path && isSuitable(it, languages, languageProvider, fileSystemProviderSelect, fileSystemProviderRead, configuration) }
            .forEach { emit(ContextPath(it, "CurrentDirectory")) }
    }
}

/**
 * The other files of [languages] in the workspace, nearest first: the directory of the file, its subdirectories, then
 * the parent directories and theirs, as long as they lie in the workspace.
 */
class PathDistancePathCollector<Path>(
    private val languages: LanguageSet,
    private val languageProvider: LanguageProvider<Path>,
    private val fileSystemProviderSelect: FileSystemProvider.Select<Path>,
    private val fileSystemProviderRead: FileSystemProvider.Read<Path>,
    workspaceProvider: WorkspaceProvider<Path>,
    private val configuration: PathCollector.Configuration = PathCollector.Configuration(),
) : PathCollector<Path> {
    /**
     * The workspace provider is used only through this helper, which is why it is a constructor
     * parameter and not a stored field.
     */
    private val helper = FileContextCollectorHelper(fileSystemProviderSelect, workspaceProvider, languageProvider)

    override fun paths(path: Path, offset: Int): Flow<ContextPath<Path>> = flow {
        val parent = fileSystemProviderSelect.parent(path) ?: return@flow
        // flatMapConcat lists one directory at a time in the order the helper gives them, so all
        // files of an earlier directory are emitted before any file of a later one, and the walk
        // advances only as far as the downstream collects.
        helper.traverseAllProjectDirectoriesFrom(listOf(parent))
            .flatMapConcat { fileSystemProviderSelect.list(it).asFlow() }
            .filter { it != path && isSuitable(it, languages, languageProvider, fileSystemProviderSelect, fileSystemProviderRead, configuration) }
            .collect { emit(ContextPath(it, "PathDistance")) }
    }
}

/** The files of [languages] that the user opened lately, the most recent first. */
class RecentFilesPathCollector<Path>(
    private val languages: LanguageSet,
    private val languageProvider: LanguageProvider<Path>,
    private val editorActivityProvider: EditorActivityProvider<Path>,
    private val fileSystemProviderRead: FileSystemProvider.Read<Path>? = null,
    private val configuration: PathCollector.Configuration = PathCollector.Configuration(),
) : PathCollector<Path> {
    override fun paths(path: Path, offset: Int): Flow<ContextPath<Path>> = flow {
        // Unlike isSuitable there is no isFile check here. A file whose language is unknown is
        // dropped because null == true is false, and with no read provider the size limit is
        // skipped entirely.
        editorActivityProvider.recentFiles(path)
            .filter { it != path && languageProvider.language(it)?.let { language -> language in languages } == true }
            .filter { fileSystemProviderRead == null || fileSystemProviderRead.size(it) <= configuration.fileSizeLimit }
            .map { ContextPath(it, "RecentFiles") }
            .collect { emit(it) }
    }
}

/** The paths of all [collectors] in turn, each path once. */
class AggregatedPathCollector<Path>(private val collectors: List<PathCollector<Path>>) : PathCollector<Path> {
    override fun paths(path: Path, offset: Int): Flow<ContextPath<Path>> = flow {
        // Deduplication is keyed on the path alone, so when two collectors find the same file only
        // the first occurrence is kept, with that collector's origin; e.g. a sibling found by both
        // a directory and a distance collector keeps whichever origin comes from the collector
        // listed first.
        val seen = mutableSetOf<Path>()
        // Each collector's flow is collected to the end before the next one starts.
        collectors.forEach { collector ->
            collector.paths(path, offset).collect { if (seen.add(it.path)) emit(it) }
        }
    }
}

/** The files under [roots] that the workspace does not leave out, directory by directory. */
suspend fun <Path> traverseAllProjectFilesFrom(
    roots: List<Path>,
    fileSystemProvider: FileSystemProvider.Select<Path>,
    workspaceProvider: WorkspaceProvider<Path>,
): List<Path> {
    val files = mutableListOf<Path>()
    // The queue makes the walk breadth-first: listed entries are appended at the back, so files
    // are gathered level by level from the roots.
    val queue = ArrayDeque(roots)
    while (queue.isNotEmpty()) {
        val path = queue.removeFirst()
        // The roots themselves are never checked for exclusion, so an excluded root is still
        // walked; every path below a root is checked, and an excluded directory is never listed,
        // which cuts off its whole subtree.
        if (path !in roots && workspaceProvider.isExcluded(path)) continue
        when {
            // A path that is neither a directory nor a file is dropped. Directory entries are
            // queued rather than recursed into, so a deep tree does not grow the call stack.
            fileSystemProvider.isDirectory(path) -> queue += fileSystemProvider.list(path)
            fileSystemProvider.isFile(path) -> files += path
        }
    }
    return files
}

/**
 * The shared filter for the directory and distance collectors; the file check and the language
 * lookup come before the size read, and the && skips the read when the language does not match.
 */
private suspend fun <Path> isSuitable(
    path: Path,
    languages: LanguageSet,
    languageProvider: LanguageProvider<Path>,
    select: FileSystemProvider.Select<Path>,
    read: FileSystemProvider.Read<Path>,
    configuration: PathCollector.Configuration,
): Boolean {
    if (!select.isFile(path)) return false
    val language = languageProvider.language(path) ?: return false
    // The comparison is inclusive: under the default limit of 102400, a file of exactly 102400
    // bytes passes and one of 102401 bytes does not.
    return language in languages && read.size(path) <= configuration.fileSizeLimit
}
