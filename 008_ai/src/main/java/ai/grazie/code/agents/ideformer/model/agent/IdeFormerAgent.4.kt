/*
 * Models the agents as a serializable sealed hierarchy, each exposing a string id.
 * FleetProjectGeneration nests a Config that pairs LLM settings with an iteration cap, and those
 * settings check their token limit when built.
 */
package ai.grazie.code.agents.ideformer.model.agent

import ai.grazie.code.agents.ideformer.model.Temperature
import ai.grazie.code.agents.ideformer.requirePositive
import ai.grazie.model.llm.profile.LLMProfileID
import ai.grazie.model.llm.profile.OpenAIProfileIDs
import ai.grazie.utils.annotations.ExperimentalAPI
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed class IdeFormerAgent {
    abstract val id: String

    @ExperimentalAPI
    @Serializable
    data object FleetProjectGeneration : IdeFormerAgent() {
        override val id: String = "fleet-project-generation"

        @Serializable
        class Config(
            @SerialName("llm_config") override val llmConfig: LLMConfig<FleetProjectGeneration>,
            @SerialName("max_agent_iterations") override val maxAgentIterations: Int = 50,
        ) : IdeFormerAgentConfig<FleetProjectGeneration>() {
            @Serializable
            data class LLM(
                val profile: LLMProfileID = OpenAIProfileIDs.Chat.ChatGPT,
                @SerialName("client_agent_name")
                val clientAgentName: String = "ideformer",
                @SerialName("client_agent_version")
                val clientAgentVersion: String = "dev",
                @SerialName("max_tokens_to_sample")
                val maxTokensToSample: Int = 256,
                val temperature: Temperature = Temperature.MAX,
            ) : LLMConfig<FleetProjectGeneration>() {
                /**
                 * The init block runs both on direct construction and when kotlinx.serialization
                 * decodes the class, so decoded settings also go through the requirePositive
                 * check.
                 */
                init {
                    requirePositive(maxTokensToSample) { "Token sampling limit must be positive!" }
                }
            }
        }
    }

    /**
     * Subclasses pass their id through the constructor instead of overriding it.
     */
    @Serializable
    abstract class GrazieDefault(override val id: String) : IdeFormerAgent()
}
