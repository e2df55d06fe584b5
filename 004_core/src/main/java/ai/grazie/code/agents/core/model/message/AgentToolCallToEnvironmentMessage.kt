package ai.grazie.code.agents.core.model.message

import kotlinx.serialization.Serializable

/** The agent asks the environment to run one or several tools. */
@Serializable
public sealed interface AgentToolCallToEnvironmentMessage : AgentToEnvironmentMessage
