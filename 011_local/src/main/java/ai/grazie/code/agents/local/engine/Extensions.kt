/*
 * Converts a tool descriptor into the parameter schema an LLM function call uses. Each parameter
 * type is mapped to a JSON Schema fragment, with list types nested recursively. The fragments are
 * then assembled into an object schema carrying title, description, properties and the names of
 * required parameters. That schema is serialized to text and parsed again into the JSONObject type
 * that LLMFunctionParameters wraps.
 */
package ai.grazie.code.agents.local.engine

import ai.grazie.code.agents.core.tools.ToolDescriptor
import ai.grazie.code.agents.core.tools.ToolParameterType
import ai.grazie.model.llm.chat.function.LLMFunctionParameters
import ai.grazie.utils.json.JSONObject
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

public fun ToolDescriptor.toLLMFunctionParameters(): LLMFunctionParameters {
    val serializedParameters = buildMap {
        requiredParameters.forEach { parameter -> put(parameter.name, toolParameterToSchema(parameter.type)) }
        // Optional parameters are put after required ones, so if a name appears in both lists, the
        // optional parameter's schema replaces the earlier entry.
        optionalParameters.forEach { parameter -> put(parameter.name, toolParameterToSchema(parameter.type)) }
    }

    val inputSchema = buildJsonObject {
        put("title", JsonPrimitive(name))
        put("description", JsonPrimitive(description))
        put("type", JsonPrimitive("object"))
        put("properties", JsonObject(serializedParameters))
        // Only required names are listed here; optional parameters appear only under properties.
        put("required", JsonArray(requiredParameters.map { JsonPrimitive(it.name) }))
    }

    // The kotlinx JsonObject is turned into a string and parsed again to build the other library's
    // JSONObject.
    return LLMFunctionParameters(JSONObject(inputSchema.toString()))
}


private fun <T> toolParameterToSchema(
    type: ToolParameterType<T>,
    description: String? = null,
    defaultValue: T? = null
): JsonObject {
    return buildJsonObject {
        when (type) {
            is ToolParameterType.String -> put("type", "string")
            is ToolParameterType.Integer -> put("type", "integer")
            is ToolParameterType.Float -> put("type", "number")
            is ToolParameterType.Boolean -> put("type", "boolean")
            is ToolParameterType.Enum<*> -> {
                // Enum values are written by their entry name, so the schema offers a string type
                // limited to those names.
                val enumValues = type.entries.map { JsonPrimitive(it.name) }
                put("type", "string")
                put("enum", JsonArray(enumValues))
            }

            is ToolParameterType.List<*> -> {
                put("type", "array")
                // The recursive call passes no description or default, so List of Integer yields
                // {"type":"array","items":{"type":"integer"}}.
                put("items", toolParameterToSchema(type.itemsType))
            }
        }

        description?.let { put("description", JsonPrimitive(it)) }

        defaultValue?.let {
            when (it) {
                is String -> put("default", JsonPrimitive(it))
                is Number -> put("default", JsonPrimitive(it))
                is Boolean -> put("default", JsonPrimitive(it))
                else -> put("default", JsonPrimitive(it.toString()))
            }
        }
    }
}
