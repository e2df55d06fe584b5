/*
 * Walks directories breadth-first from the given roots, climbing into parent directories that
 * still resolve to a workspace root, and streams matching files as a lazy Flow. The directory walk
 * emits each directory at most once. File listing then keeps each directory's direct children that
 * are files in one of the requested languages.
 */
package ai.grazie.code.features.common.completion.strategies

import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.insight.model.WorkspaceProvider
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flatMapConcat
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.yield

class FileContextCollectorHelper<Path>(
    private val fileSystemProviderSelect: FileSystemProvider.Select<Path>,
    private val workspaceProvider: WorkspaceProvider<Path>,
    private val languageProvider: LanguageProvider<Path>
) {

    /**
     * flatMapConcat finishes one directory's files before starting the next, so files follow the
     * traversal order.
     */
    suspend fun traverseAllProjectFilesFrom(roots: List<Path>, languages: List<Language>): Flow<Path> =
        traverseAllProjectDirectoriesFrom(roots)
            .flatMapConcat { dir -> listDirectoryFiles(dir, languages) }

    suspend fun traverseAllProjectDirectoriesFrom(
        startDirs: List<Path>
    ): Flow<Path> = flow {
        val emittedPaths = mutableSetOf<Path>()
        val bfsQueue = ArrayDeque(startDirs)

        while (bfsQueue.isNotEmpty()) {
            // Gives cancellation and other coroutines a chance to run between directories.
            yield()

            val dir = bfsQueue.removeFirst()
            // A directory can sit in the queue twice, for example as a child and again as a
            // parent, so this check at removal is what keeps emissions unique.
            if (dir in emittedPaths) continue

            emit(dir)
            emittedPaths += dir
            addNextToQueue(dir, bfsQueue, emittedPaths)
        }
    }

    suspend fun listDirectoryFiles(directory: Path, languages: List<Language>): Flow<Path> =
        fileSystemProviderSelect.list(directory)
            .asFlow().filter { fileSystemProviderSelect.isFile(it) }
            .filter { file -> languageProvider.language(file) in languages }

    // Queues unvisited subdirectories, then the parent if it is unvisited and belongs to a workspace.
    private suspend fun addNextToQueue(dir: Path, bfsQueue: ArrayDeque<Path>, emittedPaths: MutableSet<Path>) {
        val directories = fileSystemProviderSelect.list(dir).filter { file ->
            fileSystemProviderSelect.isDirectory(file)
        }

        directories
            .filterNot { it in emittedPaths }
            .forEach { bfsQueue += it }
        val parent = fileSystemProviderSelect.parent(dir) ?: return
        if (parent in emittedPaths) return
        // Climbing stops at the first parent for which no workspace root is found.
        if (workspaceProvider.findWorkspaceRoot(parent) != null) {
            bfsQueue += parent
        }
    }
}
