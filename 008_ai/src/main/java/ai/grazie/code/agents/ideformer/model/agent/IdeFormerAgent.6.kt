/*
 * Defines a serializable sealed hierarchy of agent kinds: a default family whose Config pairs an
 * LLM configuration with an iteration cap, and an experimental project-generation singleton with a
 * fixed id. Config and its nested LLM settings are read and written by kotlinx serialization, with
 * snake_case keys set through SerialName.
 */
package ai.grazie.code.agents.ideformer.model.agent

import ai.grazie.code.agents.ideformer.isPositive
import ai.grazie.code.agents.ideformer.model.Temperature
import ai.grazie.model.llm.profile.LLMProfileID
import ai.grazie.model.llm.profile.OpenAIProfileIDs
import ai.grazie.utils.annotations.ExperimentalAPI
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public sealed class IdeFormerAgent {
    /** Base of the default agents, each identified by its [id]. */
    @Serializable
    public sealed class GrazieDefault(override val id: String) : IdeFormerAgent() {
        /**
         * An omitted max_agent_iterations key decodes to 50.
         */
        @Serializable
        public class Config(
            @SerialName("llm_config") override val llmConfig: LLMConfig<GrazieDefault>,
            @SerialName("max_agent_iterations") override val maxAgentIterations: Int = 50,
        ) : IdeFormerAgentConfig<GrazieDefault>() {
            /**
             * Every field has a default, so an empty object yields the chat profile, 256 tokens
             * and maximum temperature.
             */
            @Serializable
            public data class LLM(
                val profile: LLMProfileID = OpenAIProfileIDs.Chat.chatGPT,
                @SerialName("client_agent_name")
                val clientAgentName: String = "ideformer",
                @SerialName("client_agent_version")
                val clientAgentVersion: String = "dev",
                @SerialName("max_tokens_to_sample")
                val maxTokensToSample: Int = 256,
                val temperature: Temperature = Temperature.MAX,
            ) : LLMConfig<GrazieDefault>() {
                /**
                 * Runs on construction and on deserialization, so a value such as 0 or -5 throws
                 * IllegalArgumentException before the config exists.
                 */
                init {
                    require(maxTokensToSample.isPositive()) { "Token sampling limit must be positive!" }
                }
            }
        }
    }

    /** Experimental agent for project generation. */
    @ExperimentalAPI
    @Serializable
    public object ProjectGeneration : IdeFormerAgent() {
        /**
         * One fixed id, held by the single instance.
         */
        override val id: String = "project-generation"
    }
}
