/*
 * Writes a value as one plain string and reads it back through the two conversion functions the
 * constructor takes, so a wrapper type is serialized as its text alone.
 */
package ai.grazie.utils

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Serializes a value as one string.
 */
open class StringValueClassSerializer<T>(
    serialName: String,
    private val createFromString: (String) -> T,
    private val toString: (T) -> String,
) : KSerializer<T> {
    override val descriptor = PrimitiveSerialDescriptor(serialName, PrimitiveKind.STRING)
    /**
     * toString here is the constructor's function, which takes the value, not Any.toString.
     */
    override fun serialize(encoder: Encoder, value: T) = encoder.encodeString(toString(value))
    override fun deserialize(decoder: Decoder): T = createFromString(decoder.decodeString())
}
