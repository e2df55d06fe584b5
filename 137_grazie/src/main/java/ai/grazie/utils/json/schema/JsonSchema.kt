package ai.grazie.utils.json.schema

import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/**
 * A type that describes its own JSON form: the JSON schema text and the serializer.
 */
interface WithSerializableSchema<T> {
    val schema: String
    val serializable: KSerializer<T>
}

/**
 * Collects the properties of an object schema.
 */
class JsonSchemaBuilder {
    private val properties = LinkedHashMap<String, JsonObject>()
    private val required = ArrayList<String>()

    /**
     * A string property; unless [nullable], the property is required.
     */
    fun string(name: String, description: String, nullable: Boolean) {
        properties[name] = buildJsonObject {
            put("type", JsonPrimitive("string"))
            put("description", JsonPrimitive(description))
        }
        if (!nullable) required.add(name)
    }

    internal fun build(): JsonObject = buildJsonObject {
        put("type", JsonPrimitive("object"))
        put("properties", JsonObject(properties))
        put("required", JsonArray(required.map(::JsonPrimitive)))
    }
}

/**
 * The text of an object schema with the properties that [build] adds.
 */
fun jsonSchema(build: JsonSchemaBuilder.() -> Unit): String = JsonSchemaBuilder().apply(build).build().toString()
