/*
 * Initialization message for a local agent: it extends the core initialize type with lists of tool
 * descriptors keyed by string, and with the agent itself.
 */
package ai.grazie.code.agents.local.model.message

import ai.grazie.code.agents.core.model.message.AIAgentsEnvironmentInitialize
import ai.grazie.code.agents.core.tools.ToolDescriptor
import ai.grazie.code.agents.local.agent.LocalAIAgent

data class LocalAgentEnvironmentInitialize(
    override val content: LocalAgentEnvironmentInitializeMessageContent,
    val toolsForStages: Map<String, List<ToolDescriptor>>,
    val agent: LocalAIAgent
) : AIAgentsEnvironmentInitialize()
