package ai.grazie.code.agents.core.model.message

import kotlinx.serialization.Serializable

/** What the environment tells the agent [agentId]. */
public interface EnvironmentToAgentContent {
    public val agentId: String
    public val message: String
}

/** Starts the agent [agentId] on the user's [message]. */
public interface EnvironmentInitializeToAgentContent : EnvironmentToAgentContent

/** Asks the agent [agentId] to stop, saying why in [message]. */
@Serializable
public data class EnvironmentToAgentTerminationContent(
    override val agentId: String,
    override val message: String,
) : EnvironmentToAgentContent
