/*
 * Builds the default index descriptor for a given scope, pinned to the Qwen3Medium embedding
 * model.
 */
package ai.grazie.code.indexing.provider

import ai.grazie.code.indexing.model.IndexDescriptor
import ai.grazie.code.indexing.model.IndexEnvironment
import ai.grazie.code.indexing.model.IndexScope
import ai.grazie.code.indexing.model.VectorPrecision
import ai.grazie.code.indexing.model.cluster.ClusterType

/**
 * Dimensions come from the model's maxDimensions, which is 2560 for Qwen3Medium. Vectors are
 * stored at bit precision in the stable environment, with the latest index versions and
 * directory-level clustering.
 */
fun createQwenIndexDescriptor(indexScope: IndexScope): IndexDescriptor {
    return IndexDescriptor(
        indexScope = indexScope,
        embeddingModel = EmbeddingModel.Qwen3Medium.id,
        vectorDimensions = EmbeddingModel.Qwen3Medium.maxDimensions,
        vectorPrecision = VectorPrecision.Bit,
        indexEnvironment = IndexEnvironment.Stable,
        indexVersions = IndexDescriptor.Versions.LATEST,
        clusterType = ClusterType.DirLevelBased
    )
}
