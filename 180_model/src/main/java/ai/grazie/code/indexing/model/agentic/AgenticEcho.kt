/*
 * Pairs an unparsed JSON payload with the kind value that says which format it holds.
 */
package ai.grazie.code.indexing.model.agentic

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class AgenticEcho(
    val kind: AgenticEchoKind,
    val payload: JsonElement,
)
