package ai.grazie.code.indexing.index.fileIndexer

import ai.grazie.code.indexing.ce.model.EmbFileSystemProvider
import ai.grazie.code.indexing.ce.model.EmbNormalizedRelativePath
import ai.grazie.code.indexing.ce.model.EmbWorkspaceProvider
import ai.grazie.code.indexing.index.cluster.CompressedPathStorage
import ai.grazie.code.indexing.index.utils.ExcludedPathsValidator
import ai.grazie.code.indexing.model.IndexDescriptor
import ai.grazie.code.indexing.model.cluster.FileClusterDTO
import ai.grazie.code.indexing.model.index.IndexableEntity
import ai.grazie.code.indexing.model.snapshot.Snapshot
import ai.grazie.code.indexing.model.snapshot.SnapshotExtended
import ai.grazie.code.indexing.model.snapshot.SnapshotProcessedInfo
import ai.grazie.code.indexing.model.snapshot.SnapshotSizeInfo
import ai.grazie.code.indexing.types.NamedFile
import ai.grazie.code.indexing.types.cluster.ClusteringMediator
import ai.grazie.code.indexing.types.cluster.FileCluster
import ai.grazie.code.indexing.types.vcs.GitLocalFilesProvider
import io.github.oshai.kotlinlogging.KotlinLogging
import java.nio.file.Path
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel

/**
 * Indexes a whole project as one cluster named SINGLE_CLUSTER_NAME. An index update reindexes
 * everything, so the diff paths and old clusters passed to updateProjectIndex are ignored.
 */
abstract class LinearFileIndexer(
    indexDescriptor: IndexDescriptor,
    private val clusteringMediator: ClusteringMediator,
    indexerParameters: IndexerParameters,
    processChunk: suspend (FileCluster, List<IndexableEntity>) -> Unit
) : BaseFileIndexer<Path>(
    indexDescriptor = indexDescriptor,
    entityProviders = indexerParameters.entityProviders,
    indexableFileProvider = indexerParameters.indexableFileProvider,
    fileSystemProvider = indexerParameters.fileSystemProvider,
    indexingStats = indexerParameters.indexingStats,
    optimizationMode = indexerParameters.optimizationMode,
    tracer = indexerParameters.tracer,
    fileChunkingHook = indexerParameters.fileChunkingHook,
    processChunk = processChunk
) {
    companion object {
        private const val FILE_WORKER_COUNT = 4

        private const val EMBEDDING_WORKER_COUNT = 8

        /**
         * Public so other code can recognise the cluster this indexer always produces.
         */
        const val SINGLE_CLUSTER_NAME = "_single_"

        private val logger = KotlinLogging.logger {}
    }

    /**
     * Get a single cluster to index all files in a snapshot
     */
    private fun singleCluster(snapshot: Snapshot): FileCluster =
        FileCluster(
            snapshot = snapshot,
            name = SINGLE_CLUSTER_NAME,
            tokenUsage = null,
            binaryMessage = "".toByteArray(),
            binaryContent = "".toByteArray(),
            filesRegister = HashSet(),
            keepFiles = CompressedPathStorage(),
            numberOfFiles = 0)

    /**
     * Index all project files.
     *
     * @param snapshotExt snapshot to which processed files will be linked.
     * @param projectDir project directory.
     * @param embWorkspaceProvider workspace provider.
     * @param gitLocalFilesProvider provider to get data from local GIT repo.
     */
    override suspend fun indexProjectFiles(
        snapshotExt: SnapshotExtended,
        projectDir: Path,
        embWorkspaceProvider: EmbWorkspaceProvider<Path>,
        gitLocalFilesProvider: GitLocalFilesProvider<Path>
    ) {
        val snapshot = snapshotExt.asSnapshot()

        val singleCluster = singleCluster(snapshot)
        clusteringMediator.onClusteringStarted(indexDescriptor, snapshot)
        // The whole snapshot is reported as exactly one cluster with zero size info, since no real
        // clustering takes place.
        val shouldIndex = clusteringMediator.onClusteringFinished(
            indexDescriptor = indexDescriptor,
            snapshot = snapshotExt,
            numClusters = 1L,
            sizeInfo = SnapshotSizeInfo(0L, 0L))

        // When the mediator declines, the method returns before beforeClustersIndexed. No later
        // mediator callbacks fire for this snapshot.
        if (!shouldIndex) {
            logger.info { "[$idxLabel][${snapshot.repo}] Skipping indexing after clustering" }
            return
        }

        clusteringMediator.beforeClustersIndexed(indexDescriptor, snapshot, setOf(singleCluster))
        val projectDirs = listOf(projectDir)
        // exclude '.emb_storage' dir in repo
        val files = scanFiles(projectDirs, fileSystemProvider, embWorkspaceProvider, ".emb_storage")
        // The count is taken after the '.emb_storage' exclusion, so it reflects scanned files, not
        // indexed ones.
        indexingStats?.reportSourceFileCount(files.size)
        // A concurrent set is used because it is filled from coroutines. A path added twice counts
        // once, and its final size is reported as the processed file count.
        val uniqueFilePaths = Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())
        indexByBatch(
            files = files,
            basePath = projectDir,
            snapshot = snapshot,
            uniqueFilePaths = uniqueFilePaths,
            embWorkspaceProvider = embWorkspaceProvider,
            gitLocalFilesProvider = gitLocalFilesProvider)

        // The cluster is converted with fromFileCluster before being reported as indexed.
        clusteringMediator.afterClustersIndexed(indexDescriptor, snapshot, setOf(FileCluster.fromFileCluster(singleCluster)))
        // TODO recompute statistics?
        val sizeInfo = SnapshotProcessedInfo(uniqueFilePaths.size, 0L, 0L, emptyMap())
        clusteringMediator.onIndexingFinished(indexDescriptor, snapshot, sizeInfo)
        logger.info { "[$idxLabel][${snapshot.repo}] Total number of processed files with non-empty indexable elements: ${uniqueFilePaths.size}" }
    }

    /**
     * Update index for project files.
     *
     * @param oldSnapshot snapshot with which index was created at first.
     * @param newSnapshotExt snapshot to which processed files will be linked.
     * @param projectDir project directory.
     * @param embWorkspaceProvider workspace provider.
     * @param gitLocalFilesProvider provider to get data from local GIT repo.
     * @param relativeDiffPaths list of paths of files between the old snapshot state and the new snapshot state.
     * @param oldClusters map of clusters of the old snapshot.
     */
    override suspend fun updateProjectIndex(
        oldSnapshot: Snapshot,
        newSnapshotExt: SnapshotExtended,
        projectDir: Path,
        embWorkspaceProvider: EmbWorkspaceProvider<Path>,
        gitLocalFilesProvider: GitLocalFilesProvider<Path>,
        relativeDiffPaths: Set<EmbNormalizedRelativePath<Path>>?,
        oldClusters: Map<String, FileClusterDTO>?
    ) {
        // Reindex the entire project
        indexProjectFiles(
            snapshotExt = newSnapshotExt,
            projectDir = projectDir,
            embWorkspaceProvider = embWorkspaceProvider,
            gitLocalFilesProvider = gitLocalFilesProvider)
    }

    /**
     * Scan directories for all files.
     *
     * @param startDirs directories to scan.
     * @param fileSystemProvider provider of filesystem
     * @param embWorkspaceProvider workspace provider
     * @param excludeDir directory to exclude from scanning.
     * @return list of found files.
     */
    protected abstract suspend fun scanFiles(
        startDirs: List<Path>,
        fileSystemProvider: EmbFileSystemProvider<Path>,
        embWorkspaceProvider: EmbWorkspaceProvider<Path>,
        excludeDir: String
    ): List<NamedFile<Path>>

    /**
     * Index project files by batch.
     *
     * @param files files to process.
     * @param basePath project directory.
     * @param snapshot snapshot to which processed files will be linked.
     * @param uniqueFilePaths set of processed files to save.
     * @param embWorkspaceProvider workspace provider.
     * @param gitLocalFilesProvider provider to get data from local GIT repo.
     */
    private suspend fun indexByBatch(
        files: List<NamedFile<Path>>,
        basePath: Path,
        snapshot: Snapshot,
        uniqueFilePaths: MutableSet<String>,
        embWorkspaceProvider: EmbWorkspaceProvider<Path>,
        gitLocalFilesProvider: GitLocalFilesProvider<Path>
    ) {
        val excludedPathsValidator = ExcludedPathsValidator(
            fileSystemProvider = fileSystemProvider,
            embWorkspaceProvider = embWorkspaceProvider,
            gitLocalFilesProvider = gitLocalFilesProvider)

        withContext(indexingContext) {
            // With a capacity of 4096, the file producer suspends once the consumer falls 4096
            // entities behind. This bounds memory when parsing outpaces processing.
            val entityChannel = Channel<IndexableEntity>(4096)
            // This builds a fresh empty cluster with the same name as the one reported to the
            // mediator. Entities are attributed to that name.
            val singleCluster = singleCluster(snapshot)
            // The consumer starts before any file is processed, so sends can proceed as soon as
            // the producer begins.
            launch {
                processEntities(
                    cluster = singleCluster,
                    entityChannel = entityChannel,
                    snapshot = snapshot,
                    uniqueFilePaths = uniqueFilePaths
                )
            }

            // File iteration runs in its own context while the consumer keeps running in
            // indexingContext.
            withContext(filesIterationContext) {
                processFiles(files, excludedPathsValidator, basePath, entityChannel)
            }
            // The close comes only after processFiles returns, so every entity is sent before it.
            // The enclosing withContext does not return until the launched consumer finishes, so
            // the consumer needs this close to see the end of input.
            entityChannel.close()
        }
    }
}
