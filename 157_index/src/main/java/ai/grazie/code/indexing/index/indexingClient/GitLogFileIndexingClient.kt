/*
 * Wraps the base class's git-history indexing pass with snapshot bookkeeping. Before delegating,
 * indexProject stores the extended snapshot through the indexing client and records the plain
 * snapshot in a field. It then finalizes that snapshot whether the base pass returns or throws.
 * indexFile reads the field and returns early when it is null. Store and finalize failures are
 * only logged; only errors from the base pass reach the caller.
 */
package ai.grazie.code.indexing.index.indexingClient

import ai.grazie.code.indexing.ce.model.EmbGitProviders
import ai.grazie.code.indexing.ce.model.EmbWorkspaceProvider
import ai.grazie.code.indexing.index.progess.IndexingProgressReporter
import ai.grazie.code.indexing.model.IndexDescriptor
import ai.grazie.code.indexing.model.IndexItemType
import ai.grazie.code.indexing.model.client.BaseIndexingApi
import ai.grazie.code.indexing.model.client.IndexingClient
import ai.grazie.code.indexing.model.commit.CommitItemToIndex
import ai.grazie.code.indexing.model.snapshot.Snapshot
import ai.grazie.code.indexing.model.snapshot.SnapshotExtended
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlinx.coroutines.coroutineScope
import java.nio.file.Path

class GitLogFileIndexingClient(
    private val indexingClient: IndexingClient,
    private val indexDescriptor: IndexDescriptor
) : BaseGitLogFileIndexingClient() {

    companion object {
        private val logger = KotlinLogging.logger {}
    }

    /**
     * Non-null only while indexProject is running; both of its exit paths reset it to null.
     */
    private var currentSnapshot: Snapshot? = null

    override suspend fun indexProject(
        snapshotExt: SnapshotExtended,
        projectDir: Path,
        embWorkspaceProvider: EmbWorkspaceProvider<Path>,
        isGitEnabled: Boolean,
        gitProviders: EmbGitProviders<Path>?,
        progressReporter: IndexingProgressReporter?,
        useGitDiff: Boolean
    ) {
        // The cast sits inside runCatching, so a client that is not a BaseIndexingApi is logged
        // like any other store failure.
        coroutineScope {
            // Store the snapshot; a failure is only logged
            runCatching {
                (indexingClient as BaseIndexingApi).storeSnapshot(indexDescriptor, snapshotExt, 0)
            }
                .onFailure { e ->
                    logger.warn { "Failed to store snapshot $snapshotExt: ${e.message}" }
                }

            // The local copy is what gets finalized on both paths, independent of later writes to
            // the field.
            val snapshot = snapshotExt.asSnapshot()
            currentSnapshot = snapshot

            // Delegate to the base implementation
            try {
                super.indexProject(
                    snapshotExt,
                    projectDir,
                    embWorkspaceProvider,
                    isGitEnabled,
                    gitProviders,
                    progressReporter,
                    useGitDiff
                )
            } catch (e: Throwable) {
                // Ensure snapshot is finalized even on error
                runCatching {
                    // Catching Throwable also covers coroutine cancellation, so a cancelled run
                    // still attempts finalization before the original error is rethrown.
                    indexingClient.finalizeSnapshot(indexDescriptor, snapshot, null)
                }
                    .onFailure { fe ->
                        logger.warn { "Failed to finalize snapshot $snapshot: ${fe.message}" }
                    }
                // Cleared before rethrowing so a later indexFile call does not pick up a snapshot
                // that is already finalized.
                currentSnapshot = null
                throw e
            }

            // Finalize snapshot successfully
            runCatching {
                indexingClient.finalizeSnapshot(indexDescriptor, snapshot, null)
            }
                .onFailure { e ->
                    logger.warn { "Failed to finalize snapshot $snapshot: ${e.message}" }
                }

            currentSnapshot = null
        }
    }

    override suspend fun indexFile(
        file: Path,
        gitProviders: EmbGitProviders<Path>,
        projectDir: Path
    ) {
        // For example, projectDir /repo and file /repo/src/A.kt give src/A.kt; Path.relativize
        // throws IllegalArgumentException when one path is absolute and the other relative.
        val relativePath = projectDir.relativize(file)
        val fileHistory = getFileCommitHistory(
            file,
            relativePath,
            gitProviders,
            projectDir
        )

        // Files with no commits are skipped before any summary is built.
        if (fileHistory.commits.isEmpty()) {
            logger.debug { "No commit history found for $relativePath" }
            return
        }

        val fileSummary = getFileSummary(fileHistory)
        // This local shadows the field; with no active run, the method returns without indexing.
        val currentSnapshot = currentSnapshot ?: return

        val blobIds = listOf(
            CommitItemToIndex(
                fileSummary,
                emptyList(),
                IndexItemType.FILES,
                0L,
                "TODO"
            )
        )

        runCatching {
            logger.info { "Indexing entire file $file with ${blobIds.size} items" }
            throw IllegalStateException("Should not be used")
        }
            .onFailure { e ->
                logger.warn { "Failed to index file $file: ${e.message}" }
            }
    }
}
