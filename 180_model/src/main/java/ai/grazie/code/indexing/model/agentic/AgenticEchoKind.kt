/*
 * Names the two payload formats an AgenticEcho can carry, serialized under their SerialName
 * strings.
 */
package ai.grazie.code.indexing.model.agentic

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class AgenticEchoKind {
    @SerialName("openai_responses")
    OpenAiResponses,

    @SerialName("chat_completions")
    ChatCompletions,
}
