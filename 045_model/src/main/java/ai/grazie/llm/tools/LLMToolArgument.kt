package ai.grazie.llm.tools

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** An argument named [name] that an [LLMAgentTool] reads from the LLM's call, described to it by [description]. */
public class LLMToolArgument<T> private constructor(
    public val name: String,
    public val description: String,
    private val type: String,
    private val read: (JsonPrimitive) -> T?,
) {
    /** The argument's value in [values]; a failure when it is missing or of another type. */
    public operator fun get(values: JsonObject): Result<T> {
        val value = (values[name] as? JsonPrimitive)?.let(read)
            ?: return Result.failure(IllegalArgumentException("Argument '$name' of type $type is missing"))
        return Result.success(value)
    }

    /** The JSON schema of the argument. */
    internal fun schema(): JsonObject = buildJsonObject {
        put("type", type)
        put("description", description)
    }

    public companion object {
        public fun string(name: String, description: String): LLMToolArgument<String> =
            LLMToolArgument(name, description, "string") { if (it.isString) it.content else null }
    }
}
