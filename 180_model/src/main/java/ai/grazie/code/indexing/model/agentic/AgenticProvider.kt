/*
 * Lists model providers, serialized as their SerialName strings rather than the Kotlin constant
 * names.
 */
package ai.grazie.code.indexing.model.agentic

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class AgenticProvider {
    @SerialName("openai")
    OpenAi,

    @SerialName("vllm")
    VLlm,
}
