/*
 * Indexes one batch of git commits. Each commit's data is loaded with a 60-second limit, and
 * commits that fail or time out are dropped. The prepared results go to the index in groups of 32.
 * Then the batch counter, progress and stats are updated.
 */
package ai.grazie.code.indexing.index.indexingClient

import ai.grazie.code.indexing.ce.model.EmbGitCommit
import ai.grazie.code.indexing.ce.model.EmbGitProviders
import ai.grazie.code.indexing.index.progess.IndexingProgressReporter
import ai.grazie.code.indexing.model.snapshot.Snapshot

import java.nio.file.Path
import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.withTimeout

internal class CommitBatchIndexer(
    private val chunksProcessed: AtomicInteger,
    private val progressReporter: IndexingProgressReporter?,
    private val stats: CommitIndexingStats,
    private val client: CommitInternalFileIndexingClient,
    private val gitProviders: EmbGitProviders<Path>,
    private val projectDir: Path,
    private val snapshot: Snapshot,
) {
    suspend fun index(commitBatch: List<EmbGitCommit>) {
        // Each commit expands to a list of prepared entries, so the flattened result can hold more
        // or fewer items than the input batch. A failed commit contributes an empty list and the
        // rest of the batch carries on.
        val preparedCommitsBatch = commitBatch.flatMap { commit ->
            try {
                withTimeout(60_000L) {
                    client.loadCommitData(
                        commit = commit,
                        gitProviders = gitProviders,
                        projectDir = projectDir,
                        stats = stats
                    )
                }
            } catch (e: Throwable) {
                CommitInternalFileIndexingClient.logger.info { "Failed to prepare commits for indexing ${commit.hash} because ${e.message}" }
                emptyList()
            }
        }

        // Index prepared commits in chunks of 32
        preparedCommitsBatch.chunked(32).forEach { commitsBatch ->
            client.indexingClient.indexCommitChunks(client.indexDescriptor, snapshot, commitsBatch)
        }
        // The atomic increment keeps batch numbers distinct even if index runs for several batches
        // at once.
        val chunkNumber = chunksProcessed.incrementAndGet()
        progressReporter?.setClustersIndexed(0)
        // This adds the number of prepared entries, not the number of input commits.
        stats.commitsIndexed.addAndGet(preparedCommitsBatch.size)
        CommitInternalFileIndexingClient.logger.info { "CommitIndex processed batch #$chunkNumber: $stats" }
    }
}
