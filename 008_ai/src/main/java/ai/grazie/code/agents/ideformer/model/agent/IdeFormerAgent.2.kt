/*
 * Defines a serializable sealed hierarchy of agent kinds, each a singleton object with a fixed id
 * string. The error-fixing agent nests its own serializable configuration, an iteration limit plus
 * LLM settings whose constructor checks the token limit. The project-generation agent instead
 * holds tools taken from the global tool registry.
 */
package ai.grazie.code.agents.ideformer.model.agent

import ai.grazie.code.agents.ideformer.isPositive
import ai.grazie.code.agents.ideformer.model.Temperature
import ai.grazie.code.agents.ideformer.model.tools.ToolDescriptorProvider
import ai.grazie.code.agents.ideformer.registry.GlobalAgentToolsRegistry
import ai.grazie.model.llm.profile.LLMProfileID
import ai.grazie.model.llm.profile.OpenAIProfileIDs
import ai.grazie.utils.annotations.ExperimentalAPI
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public sealed class IdeFormerAgent {
    /**
     * Unique identifier of an agent
     */
    public abstract val id: String

@ExperimentalAPI
@Serializable
public object ErrorFixing : IdeFormerAgent() {

    public override val id: String = "error-fixing"

    /**
     * JSON keys use snake_case through SerialName, and maxAgentIterations falls back to 50 when it
     * is absent.
     */
    @Serializable
    public class Config(
        @SerialName("llm_config") override val llmConfig: LLMConfig<ErrorFixing>,
        @SerialName("max_agent_iterations") override val maxAgentIterations: Int = 50,
    ) : IdeFormerAgentConfig<ErrorFixing>() {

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
        ) : LLMConfig<ErrorFixing>() {

            init {
                // The require throws IllegalArgumentException whenever isPositive rejects the
                // limit, so decoding a config with such a value fails as well.
                require(isPositive(maxTokensToSample)) { "Token sampling limit must be positive!" }
            }
        }
    }

}
@ExperimentalAPI
@Serializable
public object FleetProjectGeneration : IdeFormerAgent() {

    public override val id: String = "fleet-project-generation"

    /**
     * Built once when this object initializes; being private, only this object can reach it.
     */
    private val StaticTools = ToolDescriptorProvider.fromRegistry(GlobalAgentToolsRegistry.Tools.FleetProjectGeneration)
}
}
