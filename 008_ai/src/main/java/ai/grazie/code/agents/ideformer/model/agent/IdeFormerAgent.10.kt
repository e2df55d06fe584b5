/*
 * Describes serializable settings for an OpenAI-backed simple agent. Config carries the LLM
 * settings, an optional system prompt and an iteration cap, and its nested LLM class checks its
 * numeric limits when it is built, so a bad value fails as soon as it is constructed or decoded.
 */
package ai.grazie.code.agents.ideformer.model.agent

import ai.grazie.code.agents.ideformer.isPositive
import ai.grazie.code.agents.ideformer.model.OpenAIAPIKey
import ai.grazie.code.agents.ideformer.model.Temperature
import ai.grazie.code.agents.ideformer.model.llm.OpenAIModel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public abstract class IdeFormerAgent {
    public object Simple {
        @Serializable
        public sealed class OpenAI : IdeFormerAgent() {
            @Serializable
            public data class Config(
                @SerialName("llm_config")
                override val llmConfig: LLMConfig<OpenAI>,
                @SerialName("system_prompt")
                val systemPrompt: AgentSystemPrompt? = null,
                @SerialName("max_agent_iterations")
                override val maxAgentIterations: Int = 50,
            ) : IdeFormerAgentConfig<OpenAI>() {

                // --
                // LLM Model Definition for OpenAI
                // --

                @Serializable
                public data class LLM(
                    @SerialName("api_key")
                    val apiKey: OpenAIAPIKey,

                    val model: OpenAIModel = OpenAIModel.GPT_4_TURBO,
                    val temperature: Temperature = Temperature.MIN,

                    @SerialName("max_retries")
                    val maxRetries: Int = 2,

                    @SerialName("max_tokens")
                    val maxTokens: Int? = null,

                    @SerialName("tool_choice")
                    val toolChoice: String? = "auto",

                    val timeout: Double? = null,
                ) : LLMConfig<OpenAI>() {
                    /**
                     * Runs on every construction, including kotlinx.serialization decoding, so any
                     * failed require throws IllegalArgumentException with its message.
                     */
                    init {
                        require(maxRetries.isPositive()) {
                            "Number of retries must be positive!"
                        }

                        // A null limit is replaced by 1 so an absent limit always passes. Only a
                        // value that is actually set goes through isPositive.
                        require((maxTokens ?: 1).isPositive()) {
                            "Token sampling limit must be positive!"
                        }

                        // Same rule for timeout: null becomes 1.0 and is not checked further.
                        require((timeout ?: 1.0).isPositive()) {
                            "Timeout must be positive!"
                        }
                    }
                }
            }


            public companion object {
                /**
                 * Both default and invoke() return Grazie.default, so calling OpenAI() yields that
                 * value and does not create a new Config.
                 */
                public val default: IdeFormerAgent = Grazie.default
                public operator fun invoke(): IdeFormerAgent = Grazie.default
            }
        }
    }

}
