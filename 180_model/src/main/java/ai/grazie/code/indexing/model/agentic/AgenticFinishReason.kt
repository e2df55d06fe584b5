/*
 * Enumerates completion, two incomplete causes, failure and an unknown state, each serialized
 * under its snake_case SerialName.
 */
package ai.grazie.code.indexing.model.agentic

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class AgenticFinishReason {
    @SerialName("completed")
    Completed,

    @SerialName("incomplete_max_output_tokens")
    IncompleteMaxOutputTokens,

    @SerialName("incomplete_content_filter")
    IncompleteContentFilter,

    @SerialName("failed")
    Failed,

    /**
     * Decoded only from the literal string unknown, like every other constant here by its own
     * name.
     */
    @SerialName("unknown")
    Unknown,
}
