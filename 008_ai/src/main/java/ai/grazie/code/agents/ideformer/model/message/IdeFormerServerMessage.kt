/*
 * Sealed base of the server messages, so serialization only accepts the variants declared in this
 * package and module.
 */
package ai.grazie.code.agents.ideformer.model.message

import ai.grazie.utils.mpp.UUID
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public sealed interface IdeFormerServerMessage {
    /**
     * Each variant overrides this and keeps the session_uuid key.
     */
    @SerialName("session_uuid") public val sessionUuid: UUID
}
