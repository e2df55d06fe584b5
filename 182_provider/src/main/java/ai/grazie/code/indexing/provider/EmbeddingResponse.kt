/*
 * Internal serializable reply holding the returned embeddings plus token usage for the request.
 */
package ai.grazie.code.indexing.provider

import ai.grazie.emb.DoubleTextEmbedding
import kotlinx.serialization.Serializable

@Serializable
internal data class EmbeddingResponse(
    val embeddings: List<DoubleTextEmbedding>,
    val tokens: EmbeddingTokensData,
)
