/*
 * Holds a UUID as normalized text: every instance is produced by java.util.UUID, either random or
 * parsed, so two instances for the same UUID compare equal however the input was cased. Decoding
 * goes through the same parsing, so a malformed string fails deserialization.
 */
package ai.grazie.utils.mpp

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * A UUID kept in its canonical text form (lower case), serialized as that string.
 */
@Serializable(with = UUID.Serializer::class)
class UUID private constructor(val text: String) {
    val uuid: String get() = text

    override fun equals(other: Any?): Boolean = other is UUID && other.text == text
    override fun hashCode(): Int = text.hashCode()
    override fun toString(): String = text

    companion object {
        fun random(): UUID = UUID(java.util.UUID.randomUUID().toString())

        /**
         * Throws [IllegalArgumentException] when [text] is not a UUID.
         */
        fun ofText(text: String): UUID = UUID(java.util.UUID.fromString(text).toString())
    }

    object Serializer : KSerializer<UUID> {
        override val descriptor = PrimitiveSerialDescriptor("ai.grazie.utils.mpp.UUID", PrimitiveKind.STRING)
        override fun serialize(encoder: Encoder, value: UUID) = encoder.encodeString(value.text)
        /**
         * Parses rather than wrapping, so input such as upper-case text is stored in canonical
         * form and bad text throws IllegalArgumentException.
         */
        override fun deserialize(decoder: Decoder): UUID = ofText(decoder.decodeString())
    }
}
