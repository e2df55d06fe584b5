/*
 * Names a tool to run and its arguments as a JSON object.
 */
package ai.grazie.code.agents.local.agent

import kotlinx.serialization.json.JsonObject

data class FunctionCall(val functionName: String, val arguments: JsonObject)
