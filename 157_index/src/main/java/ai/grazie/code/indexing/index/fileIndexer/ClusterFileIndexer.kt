/*
 * Builds one cluster per directory that directly holds indexable files, hashes each cluster's file
 * paths and contents and the subtree below it, and indexes the clusters that the mediator asks
 * for. A full run marks every cluster changed. An update marks a cluster unchanged either from the
 * directories of the diff paths or by comparing hashes with the old clusters, asks the mediator to
 * reuse those, and indexes the rest. clusterProject fills the directories and clusterFiles maps
 * that storeSnapshot and indexClusters read, so it must run first. The mediator hears about each
 * stage, and can stop the run once clustering is finished.
 */
package ai.grazie.code.indexing.index.fileIndexer

import ai.grazie.code.indexing.ce.model.EmbNormalizedRelativePath
import ai.grazie.code.indexing.ce.model.EmbWorkspaceProvider
import ai.grazie.code.indexing.index.cluster.CompressedPathStorage
import ai.grazie.code.indexing.index.cluster.FileClusterNode
import ai.grazie.code.indexing.index.cluster.diff.ClusterDiffInfo
import ai.grazie.code.indexing.index.utils.ExcludedPathsValidator
import ai.grazie.code.indexing.model.IndexDescriptor
import ai.grazie.code.indexing.model.cluster.FileClusterDTO
import ai.grazie.code.indexing.model.index.IndexableEntity
import ai.grazie.code.indexing.model.snapshot.Snapshot
import ai.grazie.code.indexing.model.snapshot.SnapshotDeltaInfo
import ai.grazie.code.indexing.model.snapshot.SnapshotExtended
import ai.grazie.code.indexing.model.snapshot.SnapshotSizeInfo
import ai.grazie.code.indexing.types.cluster.ClusteringMediator
import ai.grazie.code.indexing.types.cluster.FileCluster
import ai.grazie.code.indexing.types.utils.HashUtils
import ai.grazie.code.indexing.types.utils.HashUtils.secureHash
import ai.grazie.code.indexing.types.vcs.GitLocalFilesProvider
import io.github.oshai.kotlinlogging.KotlinLogging
import java.nio.file.Path

/**
 * Groups the project's files into one cluster per directory (the files directly in it). A cluster's
 * name is the hash of the directory's path, its content hash covers the paths and contents of its files,
 * and its children hash the names and hashes of the clusters below it. Re-indexing a snapshot reuses the
 * clusters that did not change since the previous one and indexes the rest.
 */
class ClusterFileIndexer(
    indexDescriptor: IndexDescriptor,
    private val clusteringMediator: ClusteringMediator,
    indexerParameters: IndexerParameters,
    processBatch: suspend (FileCluster, List<IndexableEntity>) -> Unit,
) : BaseFileIndexer<Path>(
    indexDescriptor = indexDescriptor,
    entityProviders = indexerParameters.entityProviders,
    indexableFileProvider = indexerParameters.indexableFileProvider,
    fileSystemProvider = indexerParameters.fileSystemProvider,
    indexingStats = indexerParameters.indexingStats,
    optimizationMode = indexerParameters.optimizationMode,
    tracer = indexerParameters.tracer,
    fileChunkingHook = indexerParameters.fileChunkingHook,
    processChunk = processBatch,
) {
    /**
     * A directory path relative to the project, with its sorted, non-excluded files; created only
     * when that list is not empty.
     */
    private class ClusterFiles(val directory: String, val files: List<Path>)

    /**
     * Full indexing: every cluster counts as changed and all of them go to indexClusters, unless
     * no file was found or the mediator declines after clustering.
     */
    override suspend fun indexProjectFiles(
        snapshotExt: SnapshotExtended,
        projectDir: Path,
        embWorkspaceProvider: EmbWorkspaceProvider<Path>,
        gitLocalFilesProvider: GitLocalFilesProvider<Path>,
    ) {
        val snapshot = snapshotExt.asSnapshot()
        val nodes = clusterProject(snapshot, projectDir, embWorkspaceProvider, gitLocalFilesProvider) { ClusterDiffInfo.CHANGED }
            ?: return
        if (!storeSnapshot(snapshotExt, nodes, nodes.size.toLong())) return
        indexClusters(snapshot, projectDir, nodes.keys, gitLocalFilesProvider)
    }

    /**
     * Incremental indexing against oldSnapshot: unchanged clusters are offered for reuse, and only
     * the others are indexed.
     */
    override suspend fun updateProjectIndex(
        oldSnapshot: Snapshot,
        newSnapshotExt: SnapshotExtended,
        projectDir: Path,
        embWorkspaceProvider: EmbWorkspaceProvider<Path>,
        gitLocalFilesProvider: GitLocalFilesProvider<Path>,
        relativeDiffPaths: Set<EmbNormalizedRelativePath<Path>>?,
        oldClusters: Map<String, FileClusterDTO>?,
    ) {
        val snapshot = newSnapshotExt.asSnapshot()
        // The directory part of each diff path, e.g. "src/a/B.kt" gives "src/a" and "README.md"
        // gives "", the root directory.
        val changedDirs = relativeDiffPaths?.mapTo(HashSet()) { it.path.substringBeforeLast('/', "") }
        val nodes = clusterProject(snapshot, projectDir, embWorkspaceProvider, gitLocalFilesProvider) { node ->
            val name = node.cluster.name
            val unchanged = when {
                // With a diff, a cluster is unchanged exactly when no diff path lies directly in
                // its directory.
                changedDirs != null -> node.directory !in changedDirs
                else -> oldClusters?.get(name)?.let { old ->
                    val dto = with(FileCluster) { node.cluster.asFileClusterDTO(null) }
                    // Without a diff, the cluster's DTO (built with no processed info) must match
                    // the old cluster of the same name in all three hashes; a missing old cluster
                    // or a null oldClusters map counts as changed.
                    old.hash == dto.hash && old.childHash == dto.childHash && old.pathsHash == dto.pathsHash
                } ?: false
            }
            if (unchanged) ClusterDiffInfo.UNCHANGED else ClusterDiffInfo.CHANGED
        } ?: return
        val unchanged = nodes.filterValues { it.diffInfo == ClusterDiffInfo.UNCHANGED }.keys
        // The changed count is the total minus the unchanged ones, e.g. 10 clusters with 7
        // unchanged report 3.
        if (!storeSnapshot(newSnapshotExt, nodes, (nodes.size - unchanged.size).toLong())) return

        // With a diff only the names of untouched clusters are known to be the old ones; without it the
        // contents were compared, and the server checks them again.
        val notReused = if (changedDirs != null) {
            // The returned set holds the names of unchanged clusters that the server would not
            // reuse.
            clusteringMediator.tryReuseClusters(indexDescriptor, snapshot, oldSnapshot.rev, unchanged)
        } else {
            clusteringMediator.reuseClusters(indexDescriptor, snapshot, oldSnapshot.rev, unchanged)
        }
        // For example, 7 unchanged clusters with 1 refused logs "Reused 6 of 10".
        logger.info { "[$idxLabel][${snapshot.repo}] Reused ${unchanged.size - notReused.size} of ${nodes.size} clusters" }
        // Changed clusters plus refused ones, e.g. 3 + 1 = 4 clusters to index.
        val toIndex = nodes.keys.filter { it !in unchanged || it.name in notReused }.toSet()
        indexClusters(snapshot, projectDir, toIndex, gitLocalFilesProvider)
    }

    /**
     * Throws if the cluster was not registered by clusterProject.
     */
    private val FileClusterNode.directory: String get() = directories.getValue(cluster)

    /**
     * Both maps are keyed by cluster and filled by clusterProject; storeSnapshot and indexClusters
     * read them with getValue.
     */
    private val directories = HashMap<FileCluster, String>()
    private val clusterFiles = HashMap<FileCluster, List<Path>>()

    /**
     * Walks the project, skipping excluded files and directories, and builds its clusters with their hashes.
     * Null when the project has no file to index.
     */
    private suspend fun clusterProject(
        snapshot: Snapshot,
        projectDir: Path,
        embWorkspaceProvider: EmbWorkspaceProvider<Path>,
        gitLocalFilesProvider: GitLocalFilesProvider<Path>,
        diff: (FileClusterNode) -> ClusterDiffInfo,
    ): Map<FileCluster, FileClusterNode>? {
        // Called before the walk, even when the walk then finds no file.
        clusteringMediator.onClusteringStarted(indexDescriptor, snapshot)
        val validator = ExcludedPathsValidator(fileSystemProvider, embWorkspaceProvider, gitLocalFilesProvider, projectDir)
        val found = mutableListOf<ClusterFiles>()
        // Depth-first with sorted files and subdirectories, so found lists each directory before
        // its descendants, in a fixed order.
        suspend fun walk(dir: Path) {
            // A null listing counts as empty.
            val files = gitLocalFilesProvider.getFilesInDir(dir).orEmpty().filter { !validator.isExcludedFile(it) }.sorted()
            // A directory with no remaining files gets no cluster, but its subdirectories are
            // still walked.
            if (files.isNotEmpty()) found.add(ClusterFiles(relativePath(dir, projectDir), files))
            gitLocalFilesProvider.getDirsInDir(dir).orEmpty().sorted().forEach { child ->
                if (!validator.isExcludedDir(child)) walk(child)
                // Released after its subtree, whether or not the subtree was walked.
                gitLocalFilesProvider.releaseDir(child)
            }
        }
        walk(projectDir)
        if (found.isEmpty()) {
            logger.info { "[$idxLabel][${snapshot.repo}] No files to index" }
            return null
        }

        // Keeps walk order, so parent directories come before their subdirectories.
        val byDirectory = LinkedHashMap<String, FileCluster>()
        for (group in found) {
            val paths = CompressedPathStorage()
            group.files.forEach { paths.addPath(relativePath(it, projectDir)) }
            // The name depends only on the directory path. The parent is filled in later.
            val cluster = FileCluster(snapshot, HashUtils.stringHash(group.directory), null, paths, depthOf(group.directory))
            var size = 0L
            val contentHashes = group.files.map { file ->
                val bytes = HashUtils.readContentBytes(file, gitLocalFilesProvider)
                size += bytes.size
                // Each file contributes its relative path bytes followed by the secure hash of its
                // content, so a rename or an edit both change the cluster hash.
                relativePath(file, projectDir).toByteArray() + bytes.secureHash()
            }
            // The per-file parts are joined in sorted file order and hashed once.
            cluster.contentAndPathsHash = contentHashes.fold(ByteArray(0)) { acc, bytes -> acc + bytes }.secureHash()
            cluster.contentSizeBytes = size
            byDirectory[group.directory] = cluster
            directories[cluster] = group.directory
            clusterFiles[cluster] = group.files
        }
        // Each cluster's parent is the cluster of its nearest ancestor directory that has one.
        for ((directory, cluster) in byDirectory) {
            // Walks up the path, e.g. "a/b/c" yields "a/b/c", "a/b", "a", "" and then stops.
            // drop(1) skips the directory itself, and the first ancestor with a cluster gives the
            // parent. The root "" gets null.
            cluster.parentName = generateSequence(directory) { if (it.isEmpty()) null else it.substringBeforeLast('/', "") }
                .drop(1).firstNotNullOfOrNull { byDirectory[it] }?.name
        }
        // Clusters without a parent are grouped under the null key.
        val children = byDirectory.values.groupBy { it.parentName }
        // Deepest first, so every child's hash is known before its parent's.
        for (cluster in byDirectory.values.sortedByDescending { it.depth }) {
            // Sorted by name, so the hash does not depend on walk order.
            val own = children[cluster.name].orEmpty().sortedBy { it.name }
            cluster.childrenNames = own.mapTo(LinkedHashSet()) { it.name }
            // A change anywhere below a cluster changes the childrenHash of every ancestor. A leaf
            // gets the hash of an empty array.
            cluster.childrenHash = own.fold(ByteArray(0)) { acc, child ->
                acc + child.name.toByteArray() + child.contentAndPathsHash + child.childrenHash
            }.secureHash()
        }
        val nodes = LinkedHashMap<FileCluster, FileClusterNode>()
        for (cluster in byDirectory.values) {
            val node = FileClusterNode(cluster, mutableSetOf(), ClusterDiffInfo.CHANGED)
            // The node is built as CHANGED first so that diff can inspect it; copy then sets the
            // verdict.
            nodes[cluster] = node.copy(diffInfo = diff(node))
        }
        return nodes
    }

    /**
     * Reports file and cluster counts and passes totals and the delta to the mediator; false means
     * the run stops here.
     */
    private suspend fun storeSnapshot(snapshotExt: SnapshotExtended, nodes: Map<FileCluster, FileClusterNode>, changed: Long): Boolean {
        val files = nodes.keys.sumOf { clusterFiles.getValue(it).size }.toLong()
        // Integer division, e.g. 5000 bytes gives 4 KB.
        val sizeKB = nodes.keys.sumOf { it.contentSizeBytes } / 1024
        // Counts every cluster not marked UNCHANGED, whichever changed count the caller passes.
        val changedKB = nodes.filterValues { it.diffInfo != ClusterDiffInfo.UNCHANGED }.keys.sumOf { it.contentSizeBytes } / 1024
        indexingStats?.reportSourceFileCount(files)
        indexingStats?.reportClusterCount(nodes.size.toLong())
        val shouldIndex = clusteringMediator.onClusteringFinished(
            indexDescriptor, snapshotExt, nodes.size.toLong(), SnapshotSizeInfo(files, sizeKB), SnapshotDeltaInfo(changed, changedKB),
        )
        if (!shouldIndex) logger.info { "[$idxLabel][${snapshotExt.repo}] Skipping indexing after clustering" }
        return shouldIndex
    }

    /** Indexes the files of [clusters] (those the mediator asks for) and finalizes them and the snapshot. */
    private suspend fun indexClusters(
        snapshot: Snapshot,
        projectDir: Path,
        clusters: Set<FileCluster>,
        gitLocalFilesProvider: GitLocalFilesProvider<Path>,
    ) {
        // With no clusters the mediator is not asked, and nothing is indexed.
        val requested = if (clusters.isEmpty()) emptySet() else clusteringMediator.beforeClustersIndexed(indexDescriptor, snapshot, clusters)
        val finished = mutableSetOf<FileClusterDTO>()
        // Only clusters whose names the mediator returned are processed.
        for (cluster in clusters.filter { it.name in requested }) {
            val stats = IntermediateStats()
            val entities = LinkedHashMap<Any, IndexableEntity>()
            for (file in clusterFiles.getValue(cluster)) {
                val extracted = extractEntities(file, projectDir)
                // Files that yield no entities do not count in the stats.
                if (extracted.isEmpty()) continue
                // A file with no text adds 0 to bytesProcessed and one line, since "".lines() has
                // one element.
                val text = gitLocalFilesProvider.getCharsByPath(file) ?: ""
                stats.filesProcessed++
                stats.bytesProcessed += text.length
                stats.locProcessed += text.lines().size
                // The extension after the last dot, e.g. "Main.kt" gives "kt" and "Makefile" gives
                // "".
                stats.incrementLanguageFileCount(file.fileName.toString().substringAfterLast('.', ""))
                // Entities at the same place of the same index are one stored item.
                extracted.forEach { entities.putIfAbsent(it.id.sourcePosition to it.targetIndexItemType, it) }
            }
            stats.chunkCount = entities.size.toLong()
            // Sent in insertion order, in lists of at most BATCH_SIZE, each with its cluster. A
            // cluster without entities sends nothing but still counts as finished.
            entities.values.chunked(BATCH_SIZE).forEach { processChunk(cluster, it) }
            finished.add(with(FileCluster) { cluster.asFileClusterDTO(stats.toClusterProcessedInfo()) })
        }
        // afterClustersIndexed is called only when at least one cluster was processed.
        // onIndexingFinished is always called once the snapshot is stored.
        if (finished.isNotEmpty()) clusteringMediator.afterClustersIndexed(indexDescriptor, snapshot, finished)
        clusteringMediator.onIndexingFinished(indexDescriptor, snapshot)
    }

    /**
     * For example, "" is 0, "a" is 1 and "a/b" is 2, so a subdirectory is always deeper than its
     * parent.
     */
    private fun depthOf(directory: String): Int = if (directory.isEmpty()) 0 else directory.count { it == '/' } + 1

    companion object {
        private val logger = KotlinLogging.logger {}
    }
}
