/*
 * Lists the kinds of message; kotlinx serialization writes each constant by its name.
 */
package ai.grazie.code.agents.core.model.message

import kotlinx.serialization.Serializable

@Serializable
enum class MessageType {
    INIT,
    TERMINATION,
    ERROR,
    OBSERVATION,
    OBSERVATIONS_MULTIPLE,
    ACTION,
    ACTION_MULTIPLE,
}
