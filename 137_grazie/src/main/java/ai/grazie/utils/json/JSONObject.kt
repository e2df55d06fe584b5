package ai.grazie.utils.json

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/**
 * A JSON object value. Built from text, which must hold an object.
 */
class JSONObject(val json: JsonObject) {
    constructor(text: String) : this(Json.parseToJsonElement(text).jsonObject)

    override fun equals(other: Any?): Boolean = other is JSONObject && other.json == json
    override fun hashCode(): Int = json.hashCode()
    override fun toString(): String = json.toString()
}
