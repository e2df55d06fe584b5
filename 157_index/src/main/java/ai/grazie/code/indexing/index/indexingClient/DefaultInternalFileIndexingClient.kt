/*
 * Indexes a repository snapshot by building a FileIndexer from the configured providers and
 * sending each batch of chunks produced for a file cluster to the IndexingClient. An update is
 * incremental when a previously indexed revision of the same OSS kind exists. It uses the git diff
 * between the two revisions when that diff can be computed, and otherwise compares against every
 * cluster loaded from the server for the old snapshot. Collecting and uploading the repository
 * profile never fails the run; errors are only logged. indexProject stores the launched job and
 * the progress reporter in mutable fields, so cancelIndexing and the progress-wrapping of the
 * clustering mediator only see them after a call to indexProject.
 */
package ai.grazie.code.indexing.index.indexingClient

import ai.grazie.code.indexing.ce.model.EmbDocumentProvider
import ai.grazie.code.indexing.ce.model.EmbFileSystemProvider
import ai.grazie.code.indexing.ce.model.EmbGitProviders
import ai.grazie.code.indexing.ce.model.EmbLanguageProvider
import ai.grazie.code.indexing.ce.model.EmbNormalizedRelativePath
import ai.grazie.code.indexing.ce.model.EmbWorkspaceProvider
import ai.grazie.code.indexing.chunk.IndexableEntityProviderFactory
import ai.grazie.code.indexing.index.ChunkMetadataProvider
import ai.grazie.code.indexing.index.FileIndexer
import ai.grazie.code.indexing.index.IndexableFileProvider
import ai.grazie.code.indexing.index.IndexableFileProviderImpl
import ai.grazie.code.indexing.index.cluster.EmptyClusteringMediator
import ai.grazie.code.indexing.index.fileIndexer.FileIndexerFactory
import ai.grazie.code.indexing.index.fileIndexer.IndexerParameters
import ai.grazie.code.indexing.index.progess.IndexingProgressClusteringMediatorWrapper
import ai.grazie.code.indexing.index.progess.IndexingProgressReporter
import ai.grazie.code.indexing.model.IndexDescriptor
import ai.grazie.code.indexing.model.isWithText
import ai.grazie.code.indexing.model.client.IndexingClient
import ai.grazie.code.indexing.model.client.IndexingEventListener
import ai.grazie.code.indexing.model.client.SearchClient
import ai.grazie.code.indexing.model.cluster.FileClusterDTO
import ai.grazie.code.indexing.model.exceptions.IndexingCancelledException
import ai.grazie.code.indexing.model.exceptions.IndexingException
import ai.grazie.code.indexing.model.exceptions.IndexingProcessException
import ai.grazie.code.indexing.model.exceptions.IndexingServerException
import ai.grazie.code.indexing.model.index.ChunkLexicalDataToIndex
import ai.grazie.code.indexing.model.index.IndexableEntity
import ai.grazie.code.indexing.model.index.ItemToIndex
import ai.grazie.code.indexing.model.index.MetaKey
import ai.grazie.code.indexing.model.index.OptimizationMode
import ai.grazie.code.indexing.model.profile.RepositoryProfileInputs
import ai.grazie.code.indexing.model.snapshot.Snapshot
import ai.grazie.code.indexing.model.snapshot.SnapshotExtended
import ai.grazie.code.indexing.model.snapshot.SnapshotMetadata
import ai.grazie.code.indexing.provider.IndexingStats
import ai.grazie.code.indexing.types.IndexableChunk
import ai.grazie.code.indexing.types.cluster.ClusteringMediator
import ai.grazie.code.indexing.types.cluster.FileCluster
import ai.grazie.code.indexing.types.telemetry.EmptyTelemetryTracer
import ai.grazie.code.indexing.types.utils.indexAliasByDescriptor
import ai.grazie.code.indexing.types.vcs.GitLocalFilesProvider
import ai.grazie.code.indexing.vcs.localChanges.GitLocalFilesDocumentProvider
import ai.grazie.code.indexing.vcs.diff.GitDiffUtils
import ai.grazie.code.indexing.vcs.log.GitBranchHelper
import ai.grazie.code.indexing.vcs.log.GitLogUtils
import ai.grazie.model.cloud.paging.IterablePage

import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging

import java.nio.file.Path
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Wires the indexing and search clients to the file, document, language and entity providers used
 * by every FileIndexer it builds. All indexes it reads or writes are addressed through the single
 * indexDescriptor. Setting indexJobParams.ossParams switches the client into OSS mode, which
 * affects both the choice of previous snapshots and the clustering mediator chain.
 */
public class DefaultInternalFileIndexingClient(
    private val indexingClient: IndexingClient,
    private val searchClient: SearchClient,
    internal val indexDescriptor: IndexDescriptor,
    internal val fileSystemProvider: EmbFileSystemProvider<Path>,
    internal val documentProvider: EmbDocumentProvider<Path, Path>,
    private val languageProvider: EmbLanguageProvider<Path>,
    private val indexableEntityProviderFactories: List<IndexableEntityProviderFactory<*, Path>>,
    private val indexingStats: IndexingStats?,
    internal val readFromGitRevision: Boolean,
    private val indexableFileProvider: IndexableFileProvider<Path> = IndexableFileProviderImpl,
    private val metaProvider: ChunkMetadataProvider? = null,
    private val indexJobParams: IndexJobParams? = null,
    public val optimizationMode: OptimizationMode,
    public val dryRun: Boolean = false,
    internal val repositoryProfileUploadEnabled: Boolean = true,
    public val fileChunkingHook: suspend (path: Path, chunks: List<IndexableEntity>) -> Unit = { _, _ -> },
) : InternalFileIndexingClient<Path> {
    // The job most recently launched by indexProject; it is replaced on each call and read by
    // cancelIndexing, and it stays referenced after it completes.
    private var indexingJob: Job? = null

    // Null until the first indexProject call. It is then reused by the mediator wrapper, the diff
    // and cluster-loading warnings, and cancellation reporting.
    private var progressReporter: IndexingProgressReporter? = null

    // The scope created by coroutineScope waits for its launched child, so this call suspends
    // until the indexing steps finish or the job is cancelled. A child cancelled through
    // cancelIndexing does not fail this scope.
    public override suspend fun indexProject(
        snapshotExt: SnapshotExtended,
        projectDir: Path,
        embWorkspaceProvider: EmbWorkspaceProvider<Path>,
        isGitEnabled: Boolean,
        gitProviders: EmbGitProviders<Path>?,
        progressReporter: IndexingProgressReporter,
        useGitDiff: Boolean,
    ): Unit = coroutineScope {
        // Stored before reset so that a cancelIndexing issued during this run reports to the
        // reporter of the current run.
        this@DefaultInternalFileIndexingClient.progressReporter = progressReporter
        progressReporter.reset()
        val snapshot = snapshotExt.asSnapshot()

        // Cancellation only requests a stop; the earlier job may still be finishing while the new
        // one starts.
        indexingJob?.cancel()
        // Launched as a child of this scope so that its handle can be kept in indexingJob and
        // cancelled on its own from another coroutine.
        indexingJob = launch {
            indexProjectSteps(isGitEnabled, gitProviders, projectDir, snapshot, progressReporter, snapshotExt, embWorkspaceProvider, useGitDiff)
        }
    }

    // Returns null in two cases: when the collector yields nothing and when it throws. The caller
    // can therefore pass the result straight to uploadRepositoryProfile, which treats null as
    // "nothing to upload".
    internal suspend fun collectRepositoryProfileInputs(
        snapshot: Snapshot,
        projectDir: Path,
        embWorkspaceProvider: EmbWorkspaceProvider<Path>,
        gitLocalFilesProvider: GitLocalFilesProvider<Path>,
    ): RepositoryProfileInputs? {
        return try {
            val inputs = RepositoryProfileInputsCollector.collect(
                projectDir = projectDir,
                fileSystemProvider = fileSystemProvider,
                workspaceProvider = embWorkspaceProvider,
                gitLocalFilesProvider = gitLocalFilesProvider,
            )
            if (inputs.isEmpty()) {
                logger.warn { "Skipping semantic profile upload for ${snapshot.repo}: collected inputs are empty" }
                return null
            }
            inputs
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            logger.warn(e) { "Failed to collect repository semantic profile inputs for ${snapshot.repo} (non-fatal)" }
            null
        }
    }

    // Skips the upload when there are no inputs or when the server reports that a profile with the
    // same inputs hash already exists. Any other failure is logged and swallowed, so the profile
    // never blocks indexing.
    internal suspend fun uploadRepositoryProfile(
        snapshot: Snapshot,
        inputs: RepositoryProfileInputs?,
    ) {
        if (inputs == null) {
            return
        }

        try {
            // The hash is computed once and sent with both the up-to-date check and the upload, so
            // the server compares against exactly the value it stores.
            val inputsHash = RepositoryProfileInputsCollector.inputsHash(inputs)
            val isUpToDate = indexingClient.isRepositoryProfileUpToDate(
                indexDescriptor = indexDescriptor,
                snapshot = snapshot,
                inputsHash = inputsHash,
            )
            if (isUpToDate) {
                logger.debug { "Repository semantic profile for ${snapshot.repo} is up to date, skipping upload" }
                return
            }

            val regenerated = indexingClient.indexRepositoryProfile(
                indexDescriptor = indexDescriptor,
                snapshot = snapshot,
                inputs = inputs,
                inputsHash = inputsHash,
            )
            logger.debug {
                if (regenerated) {
                    "Repository semantic profile for ${snapshot.repo} was generated"
                } else {
                    "Repository semantic profile for ${snapshot.repo} was not generated"
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            logger.warn(e) { "Failed to upload repository semantic profile for ${snapshot.repo} (non-fatal)" }
        }
    }

    // Throws IndexingProcessException only when git positively reports the revision as orphaned. A
    // null result, from missing git providers or from a failed git call, lets indexing proceed.
    internal suspend fun checkRevisionIsNotOrphaned(
        snapshotExt: SnapshotExtended,
        projectDir: Path,
        gitProviders: EmbGitProviders<Path>?,
        progressReporter: IndexingProgressReporter?,
    ) {
        val isOrphaned = GitLogUtils.callGitSafely(
            message = "Failed to check if revision ${snapshotExt.rev} is from an orphaned branch",
            eventListener = progressReporter?.progressListener,
            action = {
                gitProviders?.let { GitBranchHelper(it).isOrphanedRevision(projectDir, snapshotExt.rev) }
            },
        )

        // Compared with true because isOrphaned is a nullable Boolean; both false and null pass.
        if (isOrphaned == true) {
            throw IndexingProcessException(
                message = "Revision ${snapshotExt.rev} belongs to an orphaned branch, skipping indexing"
            )
        }
    }

    // Returns the revisions of completed snapshots for the same repo, newest first, keeping only
    // those whose OSS flag matches the current mode. For example, snapshots A (t=10, non-OSS), B
    // (t=20, OSS) and C (t=30, non-OSS) give [C, A] for non-OSS indexing. The result is empty when
    // the server does not list this descriptor for the alias and version.
    internal suspend fun findPreviousIndexedRevisions(
        indexDescriptor: IndexDescriptor,
        snapshot: SnapshotExtended,
    ): List<String> {
        val indexAlias = indexAliasByDescriptor(indexDescriptor)
        // OSS mode is decided only by whether ossParams is present, not by any field of the
        // snapshot.
        val isOssIndexing = indexJobParams?.ossParams != null

        val supportedIndices = searchClient.getIndexDescriptors(indexAlias, indexDescriptor.version)
        val descriptorIsSupported = indexDescriptor in supportedIndices

        // Checked first because completed snapshots under an unsupported descriptor cannot serve
        // as a base for an incremental update.
        val previousIndexed = if (descriptorIsSupported) {
            searchClient.getCompletedSnapshots(indexDescriptor, snapshot.repo)
                .asSequence()
                .filter { isEligiblePreviousIndexedSnapshot(it, isOssIndexing) }
                .sortedByDescending { it.timestamp }
        } else {
            emptySequence()
        }

        return previousIndexed
            .map { it.snapshot.rev }
            .toList()
    }

    // Uses the changed paths between previousIndexed and the new revision to limit reindexing to
    // those files. It falls back to updateProjectFilesWithoutGitDiff when the diff cannot be
    // computed or when any .jbcontextignore file changed.
    internal suspend fun updateProjectFilesWithGitDiff(
        projectDir: Path,
        snapshotExt: SnapshotExtended,
        embWorkspaceProvider: EmbWorkspaceProvider<Path>,
        gitProviders: EmbGitProviders<Path>?,
        fileIndexer: FileIndexer<Path>,
        gitLocalFilesProvider: GitLocalFilesProvider<Path>,
        previousIndexed: String,
    ) {
        val snapshot = snapshotExt.asSnapshot()

        logger.info { "Previous revision found $previousIndexed, calculating diff" }
        val diffPaths = getDiffPaths(
            projectDir = projectDir,
            snapshot = snapshot,
            previousIndexed = previousIndexed,
            gitProviders = gitProviders,
            eventListener = progressReporter?.progressListener,
        )?.also { paths ->
            val isContextIgnoreChanged = paths.any { it.path.substringAfterLast('/') == ".jbcontextignore" }
            // The file name is matched at any depth, so "a/b/.jbcontextignore" counts as well. A
            // changed ignore file can alter which unchanged files are in scope, so the diff set
            // alone would not be enough.
            if (isContextIgnoreChanged) {
                logger.info { ".jbcontextignore changed since $previousIndexed, updating without git diff" }
                updateProjectFilesWithoutGitDiff(
                    projectDir,
                    snapshotExt,
                    embWorkspaceProvider,
                    fileIndexer,
                    gitLocalFilesProvider,
                    previousIndexed
                )
                // A non-local return out of the inline also lambda; it ends the whole method, so
                // the diff-based update below does not run.
                return
            }
        } ?: run {
            // Reached only when getDiffPaths returns null, meaning there are no git providers, no
            // diff output, or a failed git call.
            logger.warn { "Failed to calculate diff paths, indexing without git diff" }
            updateProjectFilesWithoutGitDiff(
                projectDir,
                snapshotExt,
                embWorkspaceProvider,
                fileIndexer,
                gitLocalFilesProvider,
                previousIndexed
            )
            return
        }

        logger.info { "Changed files in diff: ${diffPaths.size}" }
        logger.info { "Indexing project with git" }

        // Old clusters are passed as null here because the diff paths identify the files to
        // update; the server clusters are loaded only in the fallback path.
        fileIndexer.updateProjectIndex(
            oldSnapshot = Snapshot(snapshot.repo, previousIndexed),
            newSnapshotExt = snapshotExt,
            projectDir = projectDir,
            embWorkspaceProvider = embWorkspaceProvider,
            gitLocalFilesProvider = gitLocalFilesProvider,
            relativeDiffPaths = diffPaths,
            oldClusters = null
        )
    }

    // Loads every cluster of the old snapshot so the indexer can compare the whole project against
    // it. If loading fails, oldClusters is empty and the update proceeds without that comparison
    // data.
    internal suspend fun updateProjectFilesWithoutGitDiff(
        projectDir: Path,
        snapshotExt: SnapshotExtended,
        embWorkspaceProvider: EmbWorkspaceProvider<Path>,
        fileIndexer: FileIndexer<Path>,
        gitLocalFilesProvider: GitLocalFilesProvider<Path>,
        previousIndexed: String,
    ) {
        val oldSnapshot = Snapshot(snapshotExt.repo, previousIndexed)
        val oldClusters = loadOldClusters(oldSnapshot, indexingClient, progressReporter?.progressListener)

        logger.info { "Indexing project without git" }
        fileIndexer.updateProjectIndex(
            oldSnapshot = oldSnapshot,
            newSnapshotExt = snapshotExt,
            projectDir = projectDir,
            embWorkspaceProvider = embWorkspaceProvider,
            gitLocalFilesProvider = gitLocalFilesProvider,
            relativeDiffPaths = null,
            oldClusters = oldClusters
        )
    }

    // Collects both the old and the new file name of each diff entry into a set. A rename of a.kt
    // to b.kt therefore yields {a.kt, b.kt}, so the old path can be cleared and the new one
    // indexed, while an in-place edit adds a single entry. Whitespace-only changes are kept
    // because ignoreWhitespace is false.
    private suspend fun getDiffPaths(
        projectDir: Path,
        snapshot: Snapshot,
        gitProviders: EmbGitProviders<Path>?,
        previousIndexed: String,
        eventListener: IndexingEventListener?,
    ): Set<EmbNormalizedRelativePath<Path>>? {
        return GitLogUtils.callGitSafely(
            message = "Failed to calculate diff for $previousIndexed and ${snapshot.rev}",
            eventListener = eventListener,
            action = {
                gitProviders?.diff(projectDir, previousIndexed to snapshot.rev, ignoreWhitespace = false)
                    ?.let { GitDiffUtils.toFileDiffList(it) }
                    ?.flatMap { listOf(it.oldFileName, it.newFileName) }
                    ?.mapTo(mutableSetOf()) { fileSystemProvider.normalizedRelativePath(it) }
            }
        )
    }

    // Reads clusters page by page, 1000 at a time, into a map keyed by cluster id, so a cluster
    // returned twice keeps its last copy.
    private suspend fun loadOldClusters(
        oldSnapshot: Snapshot,
        indexingClient: IndexingClient,
        eventListener: IndexingEventListener?,
    ): Map<String, FileClusterDTO> {
        val clusters = mutableMapOf<String, FileClusterDTO>()
        try {
            var page = indexingClient.getClusters(indexDescriptor, oldSnapshot, IterablePage.start(1000))
            page.values.forEach { clusters[it.id] = it }

            while (page.hasNext) {
                // Paging is cursor-based: the last cluster of the current page is passed as the
                // token for the next one.
                val nextPageToken = page.values.last()
                val nextPage = IterablePage(nextPageToken, 1000)
                page = indexingClient.getClusters(indexDescriptor, oldSnapshot, nextPage)
                page.values.forEach { clusters[it.id] = it }
            }
            logger.info { "[$oldSnapshot][$indexDescriptor] Loaded ${clusters.size} clusters from server" }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A failure on any page discards the clusters already loaded. It is reported as a
            // warning wrapped in IndexingServerException, and an empty map is returned instead of
            // the partial result.
            val message = "Failed to load old clusters for $oldSnapshot: ${e.message}"
            logger.warn { message }
            eventListener?.onWarning(IndexingServerException(message, e))
            return emptyMap()
        }
        return clusters
    }

    // The dryRun parameter, not the class property, decides both the mediator and whether batches
    // reach the server. In dry run, files are still chunked and passed to fileChunkingHook, but
    // nothing is uploaded. Otherwise the mediator chain is the server mediator, then the optional
    // OSS file copy, then the optional progress wrapper outermost.
    internal fun buildFileIndexer(
        snapshot: Snapshot,
        gitLocalFilesProvider: GitLocalFilesProvider<Path>,
        progressReporter: IndexingProgressReporter?,
        dryRun: Boolean,
        fileChunkingHook: suspend (path: Path, chunks: List<IndexableEntity>) -> Unit = { _, _ -> },
    ): FileIndexer<Path> {
        // Entity providers read file content through this wrapper, so the content comes from the
        // git local files provider combined with the plain document provider.
        val localDocumentProvider = GitLocalFilesDocumentProvider(
            localDocumentProvider = documentProvider,
            gitLocalFilesProvider = gitLocalFilesProvider
        )

        // Symbols are collected only when the index scope includes text, matching the lexical data
        // added in processChunksOnServer.
        val entityProviders = indexableEntityProviderFactories.map {
            it.create(
                languageProvider = languageProvider,
                documentProvider = localDocumentProvider,
                fileSystemProvider = fileSystemProvider,
                collectSymbols = indexDescriptor.scope.isWithText
            )
        }

        val clusteringMediator = if (dryRun) {
            EmptyClusteringMediator.wrapWithProgressReporter()
        } else {
            IndexingClientClusteringMediator(
                apiClient = indexingClient,
                indexingEventListener = progressReporter?.progressListener
            ).wrapWithCopyOssFiles().wrapWithProgressReporter()
        }

        return FileIndexerFactory.createFileIndexer(
            indexDescriptor = indexDescriptor,
            clusteringMediator = clusteringMediator,
            indexerParameters = IndexerParameters(
                entityProviders = entityProviders,
                indexableFileProvider = indexableFileProvider,
                fileSystemProvider = fileSystemProvider,
                indexingStats = indexingStats,
                progressReporter = progressReporter,
                optimizationMode = optimizationMode,
                tracer = EmptyTelemetryTracer,
                languageProvider = languageProvider,
                fileChunkingHook = fileChunkingHook
            ),
            processBatch = { cluster: FileCluster, entities: List<IndexableEntity> ->
                if (!dryRun) {
                    // Called once per batch that the indexer produces for a cluster, with the
                    // snapshot captured when the indexer was built.
                    processChunksOnServer(snapshot, cluster, entities)
                }
            }
        )
    }

    // Sends one cluster's chunks to the server as ItemToIndex values, optionally replacing each
    // chunk's file summary from metaProvider. It then records the returned vector-fetch time and
    // chunk sample in indexingStats.
    private suspend fun processChunksOnServer(
        snapshot: Snapshot, cluster: FileCluster, chunks: List<IndexableEntity>,
    ) {
        // Without a metaProvider, or for ids absent from its result, chunks are sent unchanged.
        val meta = metaProvider?.metaForChunks(chunks.map { it.id }) ?: emptyMap()
        val embChunks = chunks.map { chunk ->
            val resChunk = meta[chunk.id]?.let { additionalMeta ->
                // Overriding summary in chunks with a new one
                if (chunk is IndexableChunk) {
                    // Only IndexableChunk supports withMeta; other entity types keep their
                    // original metadata even when a summary exists for their id.
                    chunk.withMeta(mapOf(MetaKey.FileSummary to additionalMeta))
                } else {
                    chunk
                }
            } ?: chunk

            ItemToIndex(
                content = resChunk.indexableContent,
                sourcePosition = resChunk.id.sourcePosition,
                targetIndexItemType = resChunk.targetIndexItemType,
                index = if (indexDescriptor.scope.isWithText && resChunk is IndexableChunk) {
                    // Lexical data is attached only for text-scoped indexes and only for
                    // IndexableChunk; a missing SymbolText becomes an empty string rather than
                    // omitting the field.
                    ChunkLexicalDataToIndex(
                        symbolText = resChunk.meta[MetaKey.SymbolText] ?: "",
                        content = resChunk.content
                    )
                } else null
            )
        }

        val (vectorFetchedIn, chunkSample) = indexingClient.indexChunks(
            indexDescriptor = indexDescriptor,
            snapshot = snapshot,
            clusterName = cluster.name,
            items = embChunks
        )

        indexingStats?.reportVectorFetchingTimeDelta(vectorFetchedIn)
        indexingStats?.chunksSample(chunkSample)
    }

    private fun ClusteringMediator.wrapWithCopyOssFiles(): ClusteringMediator {
        // Without OSS parameters the mediator is returned unchanged, so non-OSS runs never copy
        // files to OSS storage.
        val ossParams = indexJobParams?.ossParams ?: return this
        return CopyOssFilesClusteringMediatorWrapper(
            clusteringMediator = this,
            ossFileStorage = ossParams.ossFileStorage,
            documentProvider = documentProvider,
            projectDir = ossParams.projectDir
        )
    }

    private fun ClusteringMediator.wrapWithProgressReporter(): ClusteringMediator {
        // Reads the class field rather than buildFileIndexer's parameter, so wrapping depends on
        // indexProject having run; while the field is null, the mediator is returned unwrapped.
        val progressReporter = progressReporter ?: return this
        return IndexingProgressClusteringMediatorWrapper(
            inner = this,
            indexingProgressReporter = progressReporter
        )
    }

    // Returns true only when the stored job was still active. In that case it also notifies the
    // current progress reporter with IndexingCancelledException. A finished or absent job yields
    // false with no notification.
    public override fun cancelIndexing(): Boolean {
        val job = indexingJob
        return if (job?.isActive == true) {
            job.cancel()
            logger.info { "Indexing job cancelled" }
            progressReporter?.onCancelled(IndexingCancelledException("Indexing process was cancelled"))
            true
        } else {
            false
        }
    }

    // Returns false instead of throwing when removal fails. The event listener receives the error
    // only when it is not an IndexingException, and the failure is logged in either case.
    override suspend fun removeSnapshot(
        snapshot: Snapshot,
        eventListener: IndexingEventListener?,
    ): Boolean {
        try {
            indexingClient.removeSnapshot(indexDescriptor, snapshot)
        } catch (e: Exception) {
            if (e !is IndexingException) eventListener?.onError(e)
            logger.warn { "Failed to remove snapshot $snapshot: ${e.message}" }

            return false
        }

        return true
    }

    public companion object {
        public val logger: KLogger = KotlinLogging.logger {}

        /**
         * A snapshot qualifies as a previous base only when its repository's OSS flag equals the
         * current mode, so OSS and non-OSS indexes never build on each other.
         */
        internal fun isEligiblePreviousIndexedSnapshot(
            snapshot: SnapshotMetadata,
            isOssIndexing: Boolean,
        ): Boolean {
            return if (isOssIndexing) {
                snapshot.repository.isOss
            } else {
                !snapshot.repository.isOss
            }
        }
    }
}
