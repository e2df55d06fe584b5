package ai.grazie.code.indexing.index

import ai.grazie.code.indexing.ce.model.EmbNormalizedRelativePath
import ai.grazie.code.indexing.ce.model.EmbWorkspaceProvider
import ai.grazie.code.indexing.model.cluster.FileClusterDTO
import ai.grazie.code.indexing.model.snapshot.Snapshot
import ai.grazie.code.indexing.model.snapshot.SnapshotExtended
import ai.grazie.code.indexing.types.vcs.GitLocalFilesProvider

/**
 * Path is a generic non-null type here, not java.nio.file.Path. The project directory, workspace
 * provider and git files provider must all use the same Path type. In updateProjectIndex,
 * oldClusters may be null, and a non-null map is keyed by String. Both methods suspend, so they
 * must be called from a coroutine.
 */
interface FileIndexer<Path : Any> {
    /**
     * Index project files one-by-one
     * @param snapshotExt contains filepaths and their confidence
     * @param projectDir Current project directory path
     * @param embWorkspaceProvider Provider for embWorkspace for the indexed project
     * @param gitLocalFilesProvider
     */
    suspend fun indexProjectFiles(
        snapshotExt: SnapshotExtended,
        projectDir: Path,
        embWorkspaceProvider: EmbWorkspaceProvider<Path>,
        gitLocalFilesProvider: GitLocalFilesProvider<Path>
    )

    /**
     * Updates index for new snapshot according to old snapshot
     * @param oldSnapshot Old snapshot
     * @param newSnapshotExt New snapshot
     * @param projectDir Current project directory path
     * @param embWorkspaceProvider Provider for embWorkspace for the indexed project
     * @param gitLocalFilesProvider
     * @param relativeDiffPaths Paths that were added, removed or changed on the diff
     */
    suspend fun updateProjectIndex(
        oldSnapshot: Snapshot,
        newSnapshotExt: SnapshotExtended,
        projectDir: Path,
        embWorkspaceProvider: EmbWorkspaceProvider<Path>,
        gitLocalFilesProvider: GitLocalFilesProvider<Path>,
        // If null then we need to calculate diff
        relativeDiffPaths: Set<EmbNormalizedRelativePath<Path>>?,
        oldClusters: Map<String, FileClusterDTO>?,
    )
}
