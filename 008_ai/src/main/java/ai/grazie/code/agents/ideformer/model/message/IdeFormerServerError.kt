/*
 * Reports an IdeFormerError for one session as the ERROR variant of the sealed server message
 * type.
 */
package ai.grazie.code.agents.ideformer.model.message

import ai.grazie.code.agents.ideformer.model.IdeFormerError
import ai.grazie.utils.mpp.UUID
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * ERROR must stay distinct from ACTION, because the sealed hierarchy picks the subclass by this
 * serial name.
 */
@Serializable
@SerialName("ERROR")
public data class IdeFormerServerError(
    @SerialName("session_uuid") override val sessionUuid: UUID,
    val error: IdeFormerError,
) : IdeFormerServerMessage
