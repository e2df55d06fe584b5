/*
 * Defines a serializable sealed agent type; its FleetProjectGeneration variant combines a static
 * tool set with a config class typed to that same variant.
 */
package ai.grazie.code.agents.ideformer.model.agent

import ai.grazie.code.agents.ideformer.model.tools.ToolDescriptorProvider
import ai.grazie.utils.annotations.ExperimentalAPI
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public sealed class IdeFormerAgent {
  @ExperimentalAPI
  @Serializable
  public data object FleetProjectGeneration: IdeFormerAgent() {
    /**
     * Builds one provider by adding the static descriptors of five tool groups inside the builder
     * lambda.
     */
    public val StaticTools: ToolDescriptorProvider = ToolDescriptorProvider {
      add(FleetProjectTool.staticTools)
      add(FleetScriptTool.staticTools)
      add(MetadataTool.staticTools)
      add(ShellCommandTool.staticTools)
      add(WaitTool.staticTools)
    }

    /**
     * Serialized keys are llm_config and max_agent_iterations; if logging or max_agent_iterations
     * is omitted, logging is off and the limit is 50.
     */
    @Serializable
    public data class Config(
      @SerialName("llm_config")
      override val llmConfig: LLMConfig<FleetProjectGeneration>,
      val logging: Boolean = false,
      @SerialName("max_agent_iterations")
      override val maxAgentIterations: Int = 50,
    ): IdeFormerAgentConfig<FleetProjectGeneration>()
  }
}
