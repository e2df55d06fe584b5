/*
 * Serializable tool-call result holding a call id, a name and text content; isError defaults to
 * false.
 */
package ai.grazie.code.indexing.model.agentic

import kotlinx.serialization.Serializable

@Serializable
data class AgenticToolResult(
    val callId: String,
    val name: String,
    val content: String,
    val isError: Boolean = false,
)
