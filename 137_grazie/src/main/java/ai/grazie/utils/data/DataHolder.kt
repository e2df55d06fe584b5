/*
 * Wraps a kotlinx JsonObject so task data can be passed around and serialized as that object
 * unchanged; equality, hashing and text all defer to the wrapped object.
 */
package ai.grazie.utils.data

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Named values, e.g. the parameters of a task call; serialized as a JSON object.
 */
@Serializable(with = DataHolder.Serializer::class)
class DataHolder(val values: JsonObject) {
    /**
     * Null when the key is absent; a key present with a JSON null value gives JsonNull instead.
     */
    operator fun get(key: String): JsonElement? = values[key]

    override fun equals(other: Any?): Boolean = other is DataHolder && other.values == values
    override fun hashCode(): Int = values.hashCode()
    override fun toString(): String = values.toString()

    object Serializer : KSerializer<DataHolder> {
        override val descriptor = JsonObject.serializer().descriptor
        override fun serialize(encoder: Encoder, value: DataHolder) = JsonObject.serializer().serialize(encoder, value.values)
        override fun deserialize(decoder: Decoder): DataHolder = DataHolder(JsonObject.serializer().deserialize(decoder))
    }
}

/**
 * The holder keeps this very object as its values.
 */
fun JsonObject.asDataHolder(): DataHolder = DataHolder(this)
