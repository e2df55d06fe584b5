/*
 * Declares the suspending contract that turns a list of texts into embeddings at a requested
 * dimension and precision, defaulting to the Compute task.
 */
package ai.grazie.code.indexing.provider

import ai.grazie.code.indexing.model.VectorPrecision
import ai.grazie.emb.TextEmbedding

interface EmbeddingProvider {
    suspend fun embed(
        texts: List<String>,
        dimension: Int,
        precision: VectorPrecision,
        task: EmbeddingTask = EmbeddingTask.Compute,
        shouldNormalize: Boolean = true
    ): List<TextEmbedding>
}
