/*
 * Serializable request body holding the texts to embed, the vector dimension count and a task
 * label.
 */
package ai.grazie.code.indexing.provider

import kotlinx.serialization.Serializable

@Serializable
data class EmbeddingRequest(
    val input: List<String>,
    val dimensions: Int,
    val task: String,
)
