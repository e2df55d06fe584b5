/*
 * Serializable tool-use choice: auto, required, or one named tool, with each variant tagged in
 * serialized form by its SerialName.
 */
package ai.grazie.code.indexing.model.agentic

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface AgenticToolChoice {
    @Serializable
    @SerialName("auto")
    data object Auto : AgenticToolChoice

    @Serializable
    @SerialName("required")
    data object Required : AgenticToolChoice

    @Serializable
    @SerialName("named")
    data class Named(val name: String) : AgenticToolChoice

    /**
     * The empty companion lets callers add companion extension functions.
     */
    companion object {}
}
