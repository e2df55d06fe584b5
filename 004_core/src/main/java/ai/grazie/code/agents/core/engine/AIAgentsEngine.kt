package ai.grazie.code.agents.core.engine

import ai.grazie.code.agents.core.model.message.AgentToEnvironmentMessage
import ai.grazie.code.agents.core.model.message.EnvironmentInitializeToAgentMessage
import ai.grazie.code.agents.core.model.message.EnvironmentToAgentMessage

/** Runs agents: each call answers with the agent's next message to the environment. */
public interface AIAgentsEngine {
    /** Starts an agent session. */
    public suspend fun initializeAgent(init: EnvironmentInitializeToAgentMessage): AgentToEnvironmentMessage

    /** Hands [message] to the session it names. */
    public suspend fun sendToAgent(message: EnvironmentToAgentMessage): AgentToEnvironmentMessage
}
