package ai.grazie.llm.tools

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * A tool that an agent's LLM calls by [name] with JSON arguments; it runs in the context [Ctx]
 * (e.g. the project root), is first [validated][validate] and then evaluated by [doEval].
 */
public abstract class LLMAgentTool<Ctx> {
    public abstract val name: String
    public abstract val description: String

    /** Whether the call with [values] may run in [context]; the failure tells the LLM why not. */
    public abstract suspend fun validate(context: Ctx, values: JsonObject): Result<Unit>

    public abstract suspend fun doEval(context: Ctx, values: JsonObject): Result<Ctx>

    /** The JSON schema of the tool's arguments. */
    public abstract fun schema(): JsonObject

    /** The schema of an object of [arguments], all of them required. */
    protected fun schema(vararg arguments: LLMToolArgument<*>): JsonObject = buildJsonObject {
        put("type", "object")
        put("properties", JsonObject(arguments.associate { it.name to it.schema() }))
        put("required", JsonArray(arguments.map { JsonPrimitive(it.name) }))
    }
}
