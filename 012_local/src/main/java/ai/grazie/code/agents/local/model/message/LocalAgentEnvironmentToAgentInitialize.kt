package ai.grazie.code.agents.local.model.message

import ai.grazie.code.agents.core.model.message.EnvironmentInitializeToAgentMessage
import ai.grazie.code.agents.core.tools.ToolDescriptor
import ai.grazie.code.agents.local.agent.LocalAgentStrategy
import ai.grazie.code.agents.local.features.AIAgentPipeline

/**
 * Initialization message sent from the environment to the agent,
 * carrying the content of the agent call,
 * tools for all of the agent stages,
 * and the agent strategy.
 *
 * @property content Content of the agent call to execute within the strategy.
 * @property toolsForStages Map of tool descriptors by stage names.
 * @property agent Local agent strategy to use in the agent.
 * @property pipeline Features to tell of the agent's steps.
 */
public data class LocalAgentEnvironmentToAgentInitialize(
    override val content: LocalAgentEnvironmentInitializeMessageContent,
    val toolsForStages: Map<String, List<ToolDescriptor>>,
    val agent: LocalAgentStrategy,
    val pipeline: AIAgentPipeline = AIAgentPipeline(),
) : EnvironmentInitializeToAgentMessage()
