/*
 * Serializable value pairing a provider with a free-form model name string.
 */
package ai.grazie.code.indexing.model.agentic

import kotlinx.serialization.Serializable

@Serializable
data class AgenticModel(
    val provider: AgenticProvider,
    val model: String,
)
