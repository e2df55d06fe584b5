/*
 * Holds an observation's agent id and message text; the agent id is serialized under the key
 * agent_id.
 */
package ai.grazie.code.agents.ideformer.model.message

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class IdeFormerEnvironmentObservationContent(
    @SerialName("agent_id")
    override val agentId: String,
    override val message: String
) : IdeFormerEnvironmentMessageContent
