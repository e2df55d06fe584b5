package ai.grazie.code.agents.ideformer.model.message

import ai.grazie.code.agents.ideformer.model.agent.IdeFormerAgent
import ai.grazie.code.agents.ideformer.model.agent.IdeFormerAgentConfig
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Environment message content describing the initialization of an agent.
 *
 * This class carries the agent's configuration and a message about the initialization.
 *
 * @property agentId The unique identifier of the agent that was initialized.
 * @property message A message providing information about the initialization.
 * @property config The configuration of the initialized agent, if any.
 */
@Serializable
public data class IdeFormerEnvironmentInitializeMessageContent<Agent : IdeFormerAgent>(
    @SerialName("agent_id")
    override val agentId: String,
    override val message: String,
    @Contextual
    val config: IdeFormerAgentConfig<Agent>? = null,
) : IdeFormerEnvironmentMessageContent
