/*
 * Forms the producing side of commit indexing. produce passes the channel, providers, directory,
 * snapshot, stats and chunk size to the client's getCommitsToIndex, which fills the channel with
 * commit batches.
 */
package ai.grazie.code.indexing.index.indexingClient

import ai.grazie.code.indexing.ce.model.EmbGitCommit
import ai.grazie.code.indexing.ce.model.EmbGitProviders
import ai.grazie.code.indexing.model.snapshot.Snapshot

import java.nio.file.Path

import kotlinx.coroutines.channels.SendChannel

internal class CommitBatchProducer(
    private val client: CommitInternalFileIndexingClient,
    private val gitProviders: EmbGitProviders<Path>,
    private val projectDir: Path,
    private val snapshot: Snapshot,
    private val stats: CommitIndexingStats,
    private val chunkSize: Int,
) {
    /**
     * Suspends until the client returns and does not close the channel itself.
     */
    suspend fun produce(channel: SendChannel<List<EmbGitCommit>>) {
        client.getCommitsToIndex(
            gitProviders,
            projectDir,
            snapshot,
            stats,
            channel,
            chunkSize
        )
    }
}
