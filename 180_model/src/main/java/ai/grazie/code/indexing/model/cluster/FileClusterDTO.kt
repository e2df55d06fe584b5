package ai.grazie.code.indexing.model.cluster

import kotlinx.serialization.Serializable

/**
 * A cluster of files as stored: [hash] covers its contents and paths, [childHash] its child clusters.
 */
@Serializable
data class FileClusterDTO(
    val id: String,
    val hash: String,
    val childHash: String,
    val pathsHash: String,
    val depth: Int,
    val processedInfo: ClusterProcessedInfo?,
)

/** How files are grouped into clusters. */
@Serializable
enum class ClusterType { DirLevelBased, None }
