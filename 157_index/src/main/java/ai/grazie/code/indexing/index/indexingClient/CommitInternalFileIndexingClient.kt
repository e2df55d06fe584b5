package ai.grazie.code.indexing.index.indexingClient

import ai.grazie.api.gateway.client.SuspendableAPIGatewayClient
import ai.grazie.code.indexing.ce.model.EmbDocumentProvider
import ai.grazie.code.indexing.ce.model.EmbFileSystemProvider
import ai.grazie.code.indexing.ce.model.EmbGitCommit
import ai.grazie.code.indexing.ce.model.EmbGitProviders
import ai.grazie.code.indexing.ce.model.EmbWorkspaceProvider
import ai.grazie.code.indexing.index.progess.IndexingProgressReporter
import ai.grazie.code.indexing.index.unfurls.UnfurlProviders
import ai.grazie.code.indexing.index.utils.CommitFilterUtils
import ai.grazie.code.indexing.model.IndexDescriptor
import ai.grazie.code.indexing.model.isCommitBasedFamily
import ai.grazie.code.indexing.model.client.BaseIndexingApi
import ai.grazie.code.indexing.model.client.IndexingClient
import ai.grazie.code.indexing.model.client.IndexingEventListener
import ai.grazie.code.indexing.model.client.SearchClient
import ai.grazie.code.indexing.model.client.UnfurlConfiguration
import ai.grazie.code.indexing.model.exceptions.IndexingCancelledException
import ai.grazie.code.indexing.model.snapshot.Snapshot
import ai.grazie.code.indexing.model.snapshot.SnapshotExtended
import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.SendChannel
import java.nio.file.Path

/**
 * Internal file indexing client specifically for COMMIT-based indexing scopes.
 */
class CommitInternalFileIndexingClient(
    private val indexingClient: IndexingClient,
    private val searchClient: SearchClient,
    private val indexDescriptor: IndexDescriptor,
    gatewayClient: SuspendableAPIGatewayClient?,
    private val fileSystemProvider: EmbFileSystemProvider<Path>,
    private val documentProvider: EmbDocumentProvider<Path, Path>,
    unfurlConfig: UnfurlConfiguration? = null,
) : InternalFileIndexingClient<Path> {

    private var llmCommitFilter: GitCommitFilter? = null
    private var llmDiffSummarization : GitDiffSummarization? = null

    init {
        // Construction fails with IllegalArgumentException for scopes outside the commit-based
        // family.
        require(indexDescriptor.scope.isCommitBasedFamily()) {
            "Commit indexing requires commit-based indexing scope"
        }
    }

    private val unfurlProviders : UnfurlProviders = UnfurlProviders.create(unfurlConfig)

    private val commitDataPreparer = CommitDataPreparer(
        indexDescriptor = indexDescriptor,
        fileSystemProvider = fileSystemProvider,
        documentProvider = documentProvider,
        llmCommitFilter = llmCommitFilter,
        llmDiffSummarization = llmDiffSummarization,
    )

    // Cancellation support
    private var indexingJob: Job? = null

    // Progress reporter for the current indexing operation
    private var progressReporter: IndexingProgressReporter? = null

    // Current snapshot being processed
    private var currentSnapshot: Snapshot? = null

    override suspend fun indexProject(
        snapshotExt: SnapshotExtended,
        projectDir: Path,
        embWorkspaceProvider: EmbWorkspaceProvider<Path>,
        isGitEnabled: Boolean,
        gitProviders: EmbGitProviders<Path>?,
        progressReporter: IndexingProgressReporter?,
        useGitDiff: Boolean
    ) = coroutineScope {
        // Kept so that cancelIndexing can notify the reporter of this run.
        this@CommitInternalFileIndexingClient.progressReporter = progressReporter
        progressReporter?.reset()

        // Store snapshot
        runCatching { (indexingClient as BaseIndexingApi).storeSnapshot(indexDescriptor, snapshotExt, 0L) }
            .onFailure { e -> logger.warn { "Failed to store snapshot $snapshotExt: ${e.message}" } }

        val snapshot = snapshotExt.asSnapshot()
        currentSnapshot = snapshot

        try {
            // Finalization below runs only after the producer and every worker have completed; a
            // failure in any of them cancels the rest and skips finalization.
            coroutineScope {
                // Without git, nothing is indexed, but the snapshot is still finalized and
                // reported as finished.
                if (!isGitEnabled || gitProviders == null) return@coroutineScope

                val stats = CommitIndexingStats()
                // Capacity WORKER_COUNT lets the producer queue at most 6 chunks of up to 1,000
                // commits ahead of the workers before send suspends.
                val commitsChannel = Channel<List<EmbGitCommit>>(WORKER_COUNT)

                // Producer and workers are children of this job, so cancelling it stops all of
                // them.
                indexingJob = launch {
                    // Producer: streams commit chunks into the channel
                    launch {
                        try {
                            getCommitsToIndex(gitProviders, projectDir, snapshot, stats, commitsChannel, PRODUCER_CHUNK_SIZE)
                        } finally {
                            // Closing in finally ends the workers' for loops even when the
                            // producer fails or returns early; without it the workers would wait
                            // forever and the enclosing coroutineScope would never complete.
                            commitsChannel.close()
                        }
                    }

                    // Workers: prepare commit data and send it to the indexing API
                    repeat(WORKER_COUNT) {
                        launch {
                            for (commits in commitsChannel) {
                                val items = commits.flatMap { commit ->
                                    withTimeoutOrNull(COMMIT_PREPARATION_TIMEOUT_MS) {
                                        commitDataPreparer.prepareCommitData(commit, projectDir, gitProviders, snapshot)
                                    } ?: throw IllegalStateException("Preparing commit ${commit.hash} timed out")
                                }
                                // Example: 100 prepared items become four indexItems calls of 32,
                                // 32, 32 and 4.
                                items.chunked(INDEX_API_CHUNK_SIZE).forEach { chunk ->
                                    indexingClient.indexItems(indexDescriptor, snapshot, chunk)
                                }
                            }
                        }
                    }
                }
                indexingJob?.join()
                if (indexingJob?.isCancelled == true) throw IndexingCancelledException("Commit indexing was cancelled")
            }

            // A failed finalization is only logged, and the run is still reported as finished.
            runCatching { indexingClient.finalizeSnapshot(indexDescriptor, snapshot) }
                .onFailure { e -> logger.warn { "Failed to finalize snapshot $snapshot: ${e.message}" } }

            // Cleared only on success; after a failure the field keeps the snapshot.
            currentSnapshot = null
            progressReporter?.indexingFinished()
        } catch (e: Throwable) {
            logger.error(e) { "Failed to index project $projectDir" }
            // Rethrown after logging, so callers still see the failure.
            throw e
        }
    }

    /**
     * Get commits that need to be indexed and stream them to the channel.
     *
     * 1. Read the range of commits from git
     * 2. Process the commits in pages:
     *    a. Filter them using CommitFilterUtils and ask the reuseCommits API which ones still need indexing
     *    b. Unfurl the messages of the commits that are not reused
     * 3. Send the collected commits to the channel in chunks of [chunkSize]
     *
     * @param gitProviders Git providers for accessing commit information
     * @param projectDir Root directory of the project
     * @param snapshot Current snapshot
     * @param stats Statistics tracking object
     * @param channel Channel to stream valid commits to
     * @param chunkSize Number of commits per chunk sent to the channel
     */
    private suspend fun getCommitsToIndex(
        gitProviders: EmbGitProviders<Path>,
        projectDir: Path,
        snapshot: Snapshot,
        stats: CommitIndexingStats,
        channel: SendChannel<List<EmbGitCommit>>,
        chunkSize: Int
    ) {
        // Get all commits in one call for the entire range
        val allCommits = getRangeOfCommits(gitProviders, projectDir, snapshot)

        // This is also the path taken when git log threw, because getRangeOfCommits returns an
        // empty list on failure.
        if (allCommits.isEmpty()) {
            logger.info { "No commits to index" }
            return
        }

        logger.info { "Successfully retrieved ${allCommits.size} commits, processing in batches with reuseCommits API" }
        // This total includes commits that CommitFilterUtils later drops.
        stats.commitsTotal.addAndGet(allCommits.size)

        var totalCommitsReused = 0
        val commitsBatch = mutableListOf<EmbGitCommit>()

        // Process commits in batches of COMMIT_PAGE_SIZE
        allCommits
            .chunked(COMMIT_PAGE_SIZE)
            .forEachIndexed { batchIndex, commitsBatchPage ->
                // Extract hashes from current batch and filter them using CommitFilterUtils
                val hashes = CommitFilterUtils.filterCommitsForIndexing(commitsBatchPage).map { it.hash }
                
                // Check which commits should be reused using the batched API
                val notReusedHashes = try {
                    indexingClient.reuseCommits(indexDescriptor, snapshot, hashes)
                } catch (e: Exception) {
                    // If reuse check fails, assume all commits need to be indexed.
                    logger.warn(e) { "Failed to call reuseCommits API for batch $batchIndex, assuming all commits need indexing" }
                    // With this fallback, every filtered commit in the page is indexed again.
                    hashes.toSet()
                }

                // Count reused commits in this batch
                val commitsReusedInBatch = hashes.size - notReusedHashes.size
                totalCommitsReused += commitsReusedInBatch

                if (commitsReusedInBatch > 0) {
                    stats.commitsReused.addAndGet(commitsReusedInBatch)
                    logger.info { "Batch $batchIndex: reused $commitsReusedInBatch commits (total reused: $totalCommitsReused, total estimated: ${stats.commitsTotal.get()})" }
                }

                // Filter current batch to find commits that need indexing (not reused)
                val batchCommitsToIndex = commitsBatchPage.filter { commit ->
                    commit.hash in notReusedHashes
                }.map { commit ->
                    unfurlProviders.unfurlCommitMessage(
                        commit = commit,
                        repo = snapshot.repo,
                        stats = stats,
                    )
                }

                // Add batch commits to the main commits buffer
                commitsBatch.addAll(batchCommitsToIndex)

                // Send complete chunks of chunkSize commits immediately
                while (commitsBatch.size >= chunkSize) {
                    // take copies the first chunkSize commits before the next line removes them
                    // from the buffer. For example, 2,300 buffered commits send 1,000 and 1,000
                    // and carry 300 into the next page.
                    val chunk = commitsBatch.take(chunkSize)
                    commitsBatch.subList(0, chunkSize).clear()
                    // Suspends while the channel is full, which pauses the git paging until a
                    // worker takes a chunk.
                    channel.send(chunk)
                    logger.info { "Sent chunk of ${chunk.size} commits to processing channel" }
                }
            }

        // Send any remaining commits in the buffer
        if (commitsBatch.isNotEmpty()) {
            // The remainder is always smaller than chunkSize.
            channel.send(commitsBatch.toList())
            logger.info { "Sent final chunk of ${commitsBatch.size} commits to processing channel" }
        }

        // Final summary logging
        logger.info { 
            "Batched git log processing complete: ${stats.commitsTotal.get()} total commits, " +
            "$totalCommitsReused commits reused"
        }
    }

    // Maximum number of commits to try to read when no previous completed snapshot exists
    companion object {
        private val logger: KLogger = KotlinLogging.logger {}

        /**
         * The fallback range starts MAX_COMMITS_FOR_GIT_LOG first-parent steps back from the
         * revision. If git cannot resolve that ancestor, the catch below returns no commits.
         */
        const val MAX_COMMITS_FOR_GIT_LOG = 100_000
        const val COMMIT_PAGE_SIZE = 500
        const val PRODUCER_CHUNK_SIZE = 1000
        const val WORKER_COUNT = 6
        const val COMMIT_PREPARATION_TIMEOUT_MS = 60_000L
        const val INDEX_API_CHUNK_SIZE = 32
    }

    private suspend fun getRangeOfCommits(
        gitProviders: EmbGitProviders<Path>,
        projectDir: Path,
        snapshot: Snapshot
    ): List<EmbGitCommit> {
        val baseCommit = snapshot.rev

        // Try to find the latest completed snapshot for this repository
        val latestCompletedSnapshot = runCatching {
            // Any failure of this lookup is treated as having no completed snapshot, which falls
            // back to the MAX_COMMITS_FOR_GIT_LOG range.
            searchClient.getCompletedSnapshots(indexDescriptor, snapshot.repo)
                .sortedByDescending { it.timestamp }
                .firstOrNull()
        }.getOrNull()

        val revisionRange = if (latestCompletedSnapshot != null) {
            logger.info { "Found latest completed snapshot for $indexDescriptor and ${snapshot.repo}: ${latestCompletedSnapshot.snapshot.rev}, will index from ${latestCompletedSnapshot.snapshot.rev} to $baseCommit" }
            // Range from the newest completed snapshot's revision to the current one, so only
            // commits added since then are read.
            latestCompletedSnapshot.snapshot.rev to baseCommit
        } else {
            logger.info { "No previously completed snapshot found, reading git log for $MAX_COMMITS_FOR_GIT_LOG commits from $baseCommit" }
            "$baseCommit~$MAX_COMMITS_FOR_GIT_LOG" to baseCommit
        }

        return try {
            val gitCommitsBatch = gitProviders.log(
                revisionRange = revisionRange,
                root = projectDir,
                plainTextMessages = false,
            )

            logger.info { "Successfully retrieved ${gitCommitsBatch.size} commits" }
            gitCommitsBatch
        } catch (e: Exception) {
            logger.warn(e) { "Could not retrieve any commits for $baseCommit" }
            emptyList()
        }
    }

    override fun cancelIndexing(): Boolean {
        val job = indexingJob
        if (job != null && job.isActive) {
            // Returns true only when a job was still active.
            job.cancel()
            progressReporter?.onCancelled(IndexingCancelledException("Commit indexing was cancelled"))
            return true
        }
        return false
    }

    override suspend fun removeSnapshot(
        snapshot: Snapshot,
        eventListener: IndexingEventListener?
    ): Boolean {
        return true
    }
}
