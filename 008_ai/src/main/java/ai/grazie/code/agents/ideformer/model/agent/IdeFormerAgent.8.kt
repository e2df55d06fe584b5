package ai.grazie.code.agents.ideformer.model.agent

import ai.grazie.code.agents.ideformer.isPositive
import ai.grazie.code.agents.ideformer.model.Temperature
import ai.grazie.model.llm.profile.LLMProfileID
import ai.grazie.model.llm.profile.OpenAIProfileIDs
import ai.grazie.utils.annotations.ExperimentalAPI
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Sealed, so every serializable agent subtype is known at compile time and the serializer can
 * record which concrete agent was encoded.
 */
@Serializable
public sealed class IdeFormerAgent {

    /**
     * The agent capable of generating projects.
     */
    @ExperimentalAPI
    @Serializable
    public data object ProjectGeneration : IdeFormerAgent() {

        /**
         * The type argument ties this config to ProjectGeneration, keeping it from being passed
         * where another agent's config is expected.
         */
        @Serializable
        public class Config(
            @SerialName("llm_config") override val llmConfig: LLMConfig<IdeFormerAgent.ProjectGeneration>,
            @SerialName("max_agent_iterations") override val maxAgentIterations: Int = 50,
        ) : IdeFormerAgentConfig<IdeFormerAgent.ProjectGeneration>() {

            /**
             * LLM configuration parameters.
             *
             * @property profile LLM profile ID.
             * @property clientAgentName Custom value representing a client agent name.
             * @property clientAgentVersion Custom value representing a client agent version.
             * @property maxTokensToSample Maximum number of tokens to sample by LLM.
             * @property temperature LLM temperature parameter.
             */
            @Serializable
            public data class LLM(
                public val profile: LLMProfileID = OpenAIProfileIDs.Chat.chatGPT,

                @SerialName("client_agent_name")
                public val clientAgentName: String = "ideformer",

                @SerialName("client_agent_version")
                public val clientAgentVersion: String = "dev",

                @SerialName("max_tokens_to_sample")
                public val maxTokensToSample: Int = 256,

                public val temperature: Temperature = Temperature.MAX,
            ) : LLMConfig<IdeFormerAgent.ProjectGeneration>() {
                init {
                    // Throws IllegalArgumentException whenever isPositive reports false for the
                    // limit, so no LLM config with an unusable sampling limit can be constructed,
                    // whether from code or defaults.
                    require(maxTokensToSample.isPositive()) {
                        "Token sampling limit must be positive!"
                    }
                }
            }
        }
    }

    /**
     * The agent capable of requests.
     */
    public data object Simple
}
