/*
 * Wraps a single tool result for one agent session; kotlinx serialization uses the name
 * OBSERVATION to identify this type.
 */
package ai.grazie.code.agents.core.model.message

import ai.grazie.utils.mpp.UUID
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("OBSERVATION")
data class EnvironmentToolResultSingleToAgentMessage(
    override val sessionUuid: UUID,
    val content: EnvironmentToolResultToAgentContent
) : EnvironmentToolResultToAgentMessage
