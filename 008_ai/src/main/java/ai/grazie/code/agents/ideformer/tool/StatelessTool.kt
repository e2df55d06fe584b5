/*
 * Runs a tool from JSON arguments alone and returns text.
 */
package ai.grazie.code.agents.ideformer.tool

import kotlinx.serialization.json.JsonObject

interface StatelessTool {
    suspend fun execute(args: JsonObject): String
}
