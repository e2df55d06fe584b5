/*
 * Picks the FileIndexer for an index from the descriptor's cluster type; both known cluster types
 * get a ClusterFileIndexer built from all four arguments unchanged.
 */
package ai.grazie.code.indexing.index.fileIndexer

import ai.grazie.code.indexing.index.FileIndexer
import ai.grazie.code.indexing.model.IndexDescriptor
import ai.grazie.code.indexing.model.cluster.ClusterType
import ai.grazie.code.indexing.model.index.IndexableEntity
import ai.grazie.code.indexing.types.cluster.ClusteringMediator
import ai.grazie.code.indexing.types.cluster.FileCluster
import java.nio.file.Path

object FileIndexerFactory {

    fun createFileIndexer(
        indexDescriptor: IndexDescriptor,
        clusteringMediator: ClusteringMediator,
        indexerParameters: IndexerParameters,
        processBatch: suspend (FileCluster, List<IndexableEntity>) -> Unit
    ): FileIndexer<Path> {
        // With no else branch, this when compiles only while its cases cover every ClusterType, so
        // a new cluster type must be handled here.
        return when (indexDescriptor.clusterType) {
            ClusterType.DirLevelBased, ClusterType.None -> ClusterFileIndexer(
                indexDescriptor,
                clusteringMediator,
                indexerParameters,
                processBatch
            )
        }
    }
}
