/*
 * Provides a base for write-only serializers that turn a value into one string using a formatter
 * each subclass supplies. The value is encoded as a primitive string, and any attempt to read it
 * back fails.
 */
package ai.grazie.code.agents.tools.registry.tools.composio

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

public abstract class ComposioSerializer<T> : KSerializer<T> {
    /**
     * The descriptor is final, so every subclass appears to the format as a plain string.
     */
    @OptIn(ExperimentalSerializationApi::class)
    final override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("ComposioCustomFormat", PrimitiveKind.STRING)

    /**
     * Format value to comply with Composio API formatting
     */
    public abstract fun toComposioFormat(value: T): String

    final override fun serialize(encoder: Encoder, value: T) {
        // The subclass's string is the whole encoded output.
        encoder.encodeString(toComposioFormat(value))
    }

    final override fun deserialize(decoder: Decoder): T {
        throw UnsupportedOperationException("Deserialization is not supported")
    }
}
