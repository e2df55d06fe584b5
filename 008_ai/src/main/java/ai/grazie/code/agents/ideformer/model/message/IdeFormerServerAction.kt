/*
 * Wraps server content for one session as the ACTION variant of the sealed server message type.
 */
package ai.grazie.code.agents.ideformer.model.message

import ai.grazie.utils.mpp.UUID
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * ACTION is the serial name that selects this class when a server message is decoded as the sealed
 * type.
 */
@Serializable
@SerialName("ACTION")
public data class IdeFormerServerAction(
    @SerialName("session_uuid") override val sessionUuid: UUID,
    val content: IdeFormerServerMessageContent,
) : IdeFormerServerMessage
