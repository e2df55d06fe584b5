/*
 * Wraps a clustering mediator and passes every call through, except beforeClustersIndexed. There
 * it asks the wrapped mediator which clusters to index, then writes the text of every file in
 * those clusters to ossFileStorage under its relative path before indexing starts.
 */
package ai.grazie.code.indexing.index.indexingClient

import ai.grazie.code.indexing.ce.model.EmbDocumentProvider
import ai.grazie.code.indexing.model.IndexDescriptor
import ai.grazie.code.indexing.model.snapshot.Snapshot
import ai.grazie.code.indexing.model.storage.RepoFileStorageReadWrite
import ai.grazie.code.indexing.types.cluster.ClusteringMediator
import ai.grazie.code.indexing.types.cluster.FileCluster
import java.nio.file.Path

/**
 * For open-source repositories: the files of the clusters that are indexed are also copied into
 * [ossFileStorage], by their paths relative to [projectDir].
 */
class CopyOssFilesClusteringMediatorWrapper(
    private val clusteringMediator: ClusteringMediator,
    private val ossFileStorage: RepoFileStorageReadWrite,
    private val documentProvider: EmbDocumentProvider<Path, Path>,
    private val projectDir: Path,
) : ClusteringMediator by clusteringMediator {
    override suspend fun beforeClustersIndexed(descriptor: IndexDescriptor, snapshot: Snapshot, clusters: Set<FileCluster>): Set<String> {
        val toIndex = clusteringMediator.beforeClustersIndexed(descriptor, snapshot, clusters)
        for (cluster in clusters.filter { it.name in toIndex }) {
            for (path in cluster.paths.paths) {
                // Paths resolve against projectDir. A file with no text is skipped, and the text
                // is written as UTF-8 bytes.
                val text = documentProvider.charsByPath(projectDir.resolve(path)) ?: continue
                ossFileStorage.write(path, text.toString().toByteArray())
            }
        }
        return toIndex
    }
}
