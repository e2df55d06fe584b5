package ai.grazie.code.agents.local.model.message

import ai.grazie.code.agents.core.model.message.EnvironmentInitializeToAgentMessage
import ai.grazie.code.agents.core.tools.ToolDescriptor
import ai.grazie.code.agents.local.agent.LocalAgentStrategy

/**
 * Initialization message sent from the environment to the agent,
 * carrying the content of the agent call,
 * tools for all of the agent stages,
 * and the agent strategy.
 *
 * @property content Content of the agent call to execute within the strategy.
 * @property toolsForStages Map of tool descriptors by stage names.
 * @property agent Local agent strategy to use in the agent.
 */
public data class LocalAgentEnvironmentToAgentInitialize(
    override val content: LocalAgentEnvironmentInitializeMessageContent,
    val toolsForStages: Map<String, List<ToolDescriptor>>,
    val agent: LocalAgentStrategy
) : EnvironmentInitializeToAgentMessage()
