/*
 * Serializable record holding one tool call's id, tool name and argument string.
 */
package ai.grazie.code.indexing.model.agentic

import kotlinx.serialization.Serializable

@Serializable
data class AgenticToolCall(
    val callId: String,
    val name: String,
    val arguments: String,
)
