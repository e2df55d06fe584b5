/*
 * Runs commit indexing for one snapshot. It checks that git is enabled and that the project
 * directory is a repository root, and it stops early when there is no head commit. It then
 * connects a producer that emits commit batches of up to 1000 to a consumer that indexes them,
 * driven by a six-worker parallel processor. Afterwards it logs the batch total and the commit
 * filter's stats.
 */
package ai.grazie.code.indexing.index.indexingClient

import ai.grazie.code.indexing.ce.model.EmbGitCommit
import ai.grazie.code.indexing.ce.model.EmbGitProviders
import ai.grazie.code.indexing.index.progess.IndexingProgressReporter
import ai.grazie.code.indexing.index.progess.IndexingStage
import ai.grazie.code.indexing.index.utils.ParallelBatchProcessor
import ai.grazie.code.indexing.model.snapshot.Snapshot
import ai.grazie.code.indexing.vcs.log.GitLogUtils

import java.nio.file.Path
import java.util.concurrent.atomic.AtomicInteger

class CommitIndexingRun(
    private val isGitEnabled: Boolean,
    private val gitProviders: EmbGitProviders<Path>?,
    private val projectDir: Path,
    private val progressReporter: IndexingProgressReporter?,
    private val client: CommitInternalFileIndexingClient,
    private val snapshot: Snapshot,
) {
    suspend fun run() {
        // This throws IllegalArgumentException when git is off or providers are null. It also
        // smart-casts gitProviders to non-null for the code below.
        require(isGitEnabled && gitProviders != null) {
            "Commit indexing requires git to be enabled"
        }

        val providers = gitProviders

        require(GitLogUtils.isGitRepo(providers, projectDir)) {
            "Commit indexing requires the project directory to be a git repository root"
        }

        // An empty repository has no head commit, which is treated as nothing to index rather than
        // as an error.
        val headCommit = providers.headCommit(projectDir)
        if (headCommit == null) {
            CommitInternalFileIndexingClient.logger.info { "No commits found in repository at $projectDir" }
            return
        }

        // A fresh stats object and counter are created for each run, so the logged totals cover
        // only this run.
        val stats = CommitIndexingStats()
        val chunksProcessed = AtomicInteger(0)
        progressReporter?.setIndexingStage(IndexingStage.INDEXING)

        val chunkSize = 1000
        val workers = 6
        val batchProcessor = ParallelBatchProcessor<EmbGitCommit>(workers)

        val batchProducer = CommitBatchProducer(client, providers, projectDir, snapshot, stats, chunkSize)
        val batchConsumer = CommitBatchIndexer(chunksProcessed, progressReporter, stats, client, providers, projectDir, snapshot)

        batchProcessor.process(
            batchProducer::produce,
            batchConsumer::index
        )

        CommitInternalFileIndexingClient.logger.info { "CommitIndex completed. Total batches processed: ${chunksProcessed.get()}" }

        // The filter's stats are logged only when a filter is set, and resetStats is called right
        // after.
        val filter = client.llmCommitFilter
        if (filter != null) {
            CommitInternalFileIndexingClient.logger.info { "Commit filter stats: ${filter.stats()}" }
            filter.resetStats()
        }
    }
}
