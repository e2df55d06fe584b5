/*
 * Models serializable agent kinds, each tagged with a SimpleAgentType, with OpenAI-backed agents
 * grouped under Simple. The companion of OpenAI exposes a default agent, and its invoke operator
 * returns that same default. The nested LLM config holds request settings and checks its numeric
 * limits when constructed.
 */
package ai.grazie.code.agents.ideformer.model.agent

import ai.grazie.code.agents.ideformer.model.OpenAIAPIKey
import ai.grazie.code.agents.ideformer.model.Temperature
import ai.grazie.code.agents.ideformer.model.llm.OpenAIModel
import ai.grazie.code.agents.ideformer.requirePositive
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed class IdeFormerAgent(
    val type: SimpleAgentType
    ) {
        object Simple {
            // Simple agents backed by OpenAI models
            @Serializable
            sealed class OpenAI(type: SimpleAgentType) : IdeFormerAgent(type) {

                companion object {
                    val default: IdeFormerAgent get() = default_
                    /**
                     * Lets OpenAI() be written like a constructor call although the class is
                     * sealed; it yields the default.
                     */
                    operator fun invoke(): IdeFormerAgent = OpenAI.default
                }

                @Serializable
                class Config :
                    IdeFormerAgentConfig<OpenAI>() {

                    /**
                     * Four fields use snake_case serialized keys; the model, temperature and tool
                     * choice fall back to GPT_4_TURBO, Temperature.MIN and "auto".
                     */
                    @Serializable
                    class LLM(

                        @SerialName("api_key")
                        private val apiKey: OpenAIAPIKey,
                        private val model: OpenAIModel = OpenAIModel.GPT_4_TURBO,
                        private val temperature: Temperature = Temperature.MIN,

                        @SerialName("max_retries")
                        private val maxRetries: Int = 2,

                        @SerialName("max_tokens")
                        private val maxTokens: Int? = null,

                        @SerialName("tool_choice")
                        private val toolChoice: String? = "auto",
                        private val timeout: Double? = null) : LLMConfig<OpenAI>() {

                        // Unset optional limits are treated as valid
                        init {
                            requirePositive(maxRetries) { "Number of retries must be positive!" }
                            // A null maxTokens is checked as 1, so it passes, while maxTokens =
                            // 512 is checked as 512.
                            requirePositive(maxTokens ?: 1) { "Token sampling limit must be positive!" }
                            requirePositive(timeout ?: 1.0) { "Timeout must be positive!" }
                        }
                    }
                }

                /**
                 * The data object passes ONE_SHOT up as its type.
                 */
                @Serializable
                data object OneShot : OpenAI(SimpleAgentType.ONE_SHOT)
            }
        }
}
