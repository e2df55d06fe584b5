/*
 * Runs a tool against a given context plus JSON arguments and returns text.
 */
package ai.grazie.code.agents.ideformer.tool

import kotlinx.serialization.json.JsonObject

interface Tool<Context> {
    suspend fun execute(context: Context, args: JsonObject): String
}
