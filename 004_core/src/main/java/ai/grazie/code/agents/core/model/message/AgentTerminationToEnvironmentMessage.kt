/*
 * Tells the environment that an agent session finished, with an optional text result that stays
 * null when none is given.
 */
package ai.grazie.code.agents.core.model.message

import ai.grazie.utils.mpp.UUID
import kotlinx.serialization.Serializable

/** The agent finished with [result]. */
@Serializable
public data class AgentTerminationToEnvironmentMessage(
    override val sessionUuid: UUID,
    val result: String? = null,
) : AgentToEnvironmentMessage {
    /**
     * Not a constructor parameter, so every instance reports TERMINATION.
     */
    override val messageType: MessageType = MessageType.TERMINATION
}
