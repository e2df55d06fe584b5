/*
 * Declares a serializable sealed agent hierarchy whose one experimental case, project generation,
 * nests a config holding its typed LLM settings and an iteration cap.
 */
package ai.grazie.code.agents.ideformer.model.agent

import ai.grazie.utils.annotations.ExperimentalAPI
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed class IdeFormerAgent {

    @Serializable
    @ExperimentalAPI
    data object ProjectGeneration : IdeFormerAgent() {
        @Serializable
        data class Config(
            @SerialName("llm_config") override val llmConfig: LLMConfig<ProjectGeneration>,
            @SerialName("max_agent_iterations") override val maxAgentIterations: Int = 50,
        ) :
            IdeFormerAgentConfig<ProjectGeneration>()
    }
}
