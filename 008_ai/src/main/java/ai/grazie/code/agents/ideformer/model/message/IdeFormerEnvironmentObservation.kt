/*
 * Defines the serializable observation message, which pairs a session UUID with its agent-tagged
 * content.
 */
package ai.grazie.code.agents.ideformer.model.message

import ai.grazie.utils.mpp.UUID
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The serial name OBSERVATION identifies this class whenever it is encoded polymorphically.
 */
@Serializable
@SerialName("OBSERVATION")
data class IdeFormerEnvironmentObservation(
    @SerialName("session_uuid")
    val sessionUuid: UUID,
    val content: IdeFormerEnvironmentObservationContent
) : IdeFormerEnvironmentMessage
