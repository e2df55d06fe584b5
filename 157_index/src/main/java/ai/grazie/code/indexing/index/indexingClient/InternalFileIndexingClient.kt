/*
 * Declares the suspend operations an indexer over paths of type Path provides: indexing a project,
 * cancelling, and removing a snapshot. indexDirectory is a default method that calls indexProject
 * with git disabled, leaving gitProviders null and useGitDiff false. Implementations therefore
 * only have to supply the other three methods.
 */
package ai.grazie.code.indexing.index.indexingClient

import ai.grazie.code.indexing.ce.model.EmbGitProviders
import ai.grazie.code.indexing.ce.model.EmbWorkspaceProvider
import ai.grazie.code.indexing.index.progess.IndexingProgressReporter
import ai.grazie.code.indexing.model.client.IndexingEventListener
import ai.grazie.code.indexing.model.snapshot.Snapshot
import ai.grazie.code.indexing.model.snapshot.SnapshotExtended

interface InternalFileIndexingClient<Path: Any> {
    /**
     * gitProviders defaults to null and useGitDiff to false, so a caller that omits them gets
     * indexing with no git providers and no diff-based mode.
     */
    suspend fun indexProject(snapshotExt: SnapshotExtended, projectDir: Path,
                             embWorkspaceProvider: EmbWorkspaceProvider<Path>,
                             isGitEnabled: Boolean, gitProviders: EmbGitProviders<Path>? = null,
                             progressReporter: IndexingProgressReporter, useGitDiff: Boolean = false)

    /** Indexes [projectDir] as plain files, without git. */
    suspend fun indexDirectory(snapshotExt: SnapshotExtended, projectDir: Path,
                               embWorkspaceProvider: EmbWorkspaceProvider<Path>,
                               progressReporter: IndexingProgressReporter) =
        indexProject(snapshotExt, projectDir, embWorkspaceProvider, isGitEnabled = false, progressReporter = progressReporter)

    /**
     * @return true, if indexing job was cancelled, false otherwise
     */
    fun cancelIndexing(): Boolean

    /**
     * eventListener is nullable, so a snapshot can be removed without anyone receiving events.
     */
    suspend fun removeSnapshot(snapshot: Snapshot, eventListener: IndexingEventListener?): Boolean
}
