/*
 * Serializable holder for one isGood flag, private to this file.
 */
package ai.grazie.code.indexing.index.indexingClient

import kotlinx.serialization.Serializable

@Serializable
private data class LLMResponse(
    val isGood: Boolean
)
