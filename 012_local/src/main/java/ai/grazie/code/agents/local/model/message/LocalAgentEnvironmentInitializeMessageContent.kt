package ai.grazie.code.agents.local.model.message

import ai.grazie.code.agents.core.model.message.EnvironmentInitializeToAgentContent
import ai.grazie.code.agents.local.agent.LocalAgentConfig

/** Starts the local agent [agentId] on the user's [message] with [config]. */
public data class LocalAgentEnvironmentInitializeMessageContent(
    override val agentId: String,
    override val message: String,
    val config: LocalAgentConfig,
) : EnvironmentInitializeToAgentContent
