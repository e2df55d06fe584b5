package ai.grazie.utils.json

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer

/**
 * Encodes and decodes values with one kotlinx [Json] configuration. [Default] skips unknown keys, so
 * a newer peer's extra fields do not break decoding.
 */
open class JSON(val json: Json) {
    fun <T> parse(deserializer: DeserializationStrategy<T>, value: String): T = json.decodeFromString(deserializer, value)

    fun <T> string(serializer: SerializationStrategy<T>, value: T): String = json.encodeToString(serializer, value)

    inline fun <reified T> string(value: T): String = string(json.serializersModule.serializer<T>(), value)

    fun <T> bytes(serializer: SerializationStrategy<T>, value: T): ByteArray = string(serializer, value).encodeToByteArray()

    companion object Default : JSON(Json { ignoreUnknownKeys = true }) {
        fun build(json: Json): JSON = JSON(json)
    }
}
