/*
 * Declares a serializable abstract agent type whose GrazieDefault subtype carries an id and a
 * nested Config that is decoded from snake_case keys.
 */
package ai.grazie.code.agents.ideformer.model.agent

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
abstract class IdeFormerAgent {

    companion object

    @Serializable
    abstract class GrazieDefault(override val id: String): IdeFormerAgent() {
        /**
         * A missing "system_prompt" decodes to null and a missing "max_agent_iterations" to 50, so
         * only "llm_config" is required.
         */
        @Serializable
        data class Config(
            @SerialName("llm_config")
            override val llmConfig: LLMConfig<GrazieDefault>,
            @SerialName("system_prompt")
            val systemPrompt: AgentSystemPrompt? = null,
            @SerialName("max_agent_iterations")
            override val maxAgentIterations: Int = 50
        ) : IdeFormerAgentConfig<GrazieDefault>() {
            companion object
        }

        companion object
    }
}
