/*
 * Token usage count, read and written under the serialized name input_tokens.
 */
package ai.grazie.code.indexing.provider

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class EmbeddingTokensData(
    @SerialName("input_tokens")
    val inputTokens: Int,
)
