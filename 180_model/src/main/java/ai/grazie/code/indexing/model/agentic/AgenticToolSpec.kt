/*
 * Serializable tool spec with a name, a description, and parameters held as an untyped JSON
 * object.
 */
package ai.grazie.code.indexing.model.agentic

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class AgenticToolSpec(
    val name: String,
    val description: String,
    val parameters: JsonObject,
)
