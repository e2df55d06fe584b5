/*
 * Wraps a map of names to string values and serializes it exactly as that map, so on the wire it
 * is a plain JSON object with string values and no wrapper field.
 */
package ai.grazie.utils.attributes

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Free-form string properties by name, serialized as one JSON object.
 */
@kotlinx.serialization.Serializable(with = StringProperties.Serializer::class)
class StringProperties(val values: Map<String, String>) {
    object Serializer : KSerializer<StringProperties> {
        private val map = MapSerializer(String.serializer(), String.serializer())
        /**
         * Reusing the map's descriptor makes this type look like an ordinary string map to formats
         * and schema tools.
         */
        override val descriptor = map.descriptor
        override fun serialize(encoder: Encoder, value: StringProperties) = map.serialize(encoder, value.values)
        override fun deserialize(decoder: Decoder): StringProperties = StringProperties(map.deserialize(decoder))
    }
}
