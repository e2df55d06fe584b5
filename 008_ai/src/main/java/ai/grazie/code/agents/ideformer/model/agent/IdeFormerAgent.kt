/*
 * Describes a serializable agent type identified by a string id, with one singleton agent whose
 * tools come from the global registry and whose config holds LLM settings and an iteration cap.
 */
package ai.grazie.code.agents.ideformer.model.agent

import ai.grazie.code.agents.ideformer.model.tools.ToolDescriptorProvider
import ai.grazie.code.agents.ideformer.registry.GlobalAgentToolsRegistry
import ai.grazie.utils.annotations.ExperimentalAPI
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
abstract class IdeFormerAgent {
    abstract val id: String

    @ExperimentalAPI
    @Serializable
    data object ErrorFixing : IdeFormerAgent() {
        override val id: String = "error_fixing"

        /**
         * Built once, when the ErrorFixing object is first initialized.
         */
        val StaticTools: ToolDescriptorProvider =
            ToolDescriptorProvider.fromRegistry(GlobalAgentToolsRegistry.Tools.ErrorFixing)

        @Serializable
        data class Config(
            @SerialName("llm_config")
            override val llmConfig: LLMConfig<ErrorFixing>,
            @SerialName("max_agent_iterations")
            override val maxAgentIterations: Int = 50,
        ) : IdeFormerAgentConfig<ErrorFixing>()
    }
}
