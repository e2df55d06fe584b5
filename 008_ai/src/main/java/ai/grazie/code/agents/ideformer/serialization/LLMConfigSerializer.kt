/*
 * Encodes an LLM configuration through the serializer of its concrete class, so each subclass is
 * written with its own fields; decoding always throws.
 */
package ai.grazie.code.agents.ideformer.serialization

import ai.grazie.code.agents.ideformer.model.agent.LLMConfig
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.serializer

/**
 * Serializes the given [LLMConfig] object with the serializer of its runtime class.
 * Deserialization is not supported.
 */
@OptIn(InternalSerializationApi::class)
internal class LLMConfigSerializer : KSerializer<LLMConfig<*>> {
    /**
     * Declares no elements; serialize never reads it, so the output shape is the subclass's own.
     */
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("LLMConfigSerializer")

    override fun serialize(encoder: Encoder, value: LLMConfig<*>) {
        // The unchecked cast widens the subclass serializer; the lookup throws
        // SerializationException for classes without one.
        @Suppress("UNCHECKED_CAST")
        val serializer = value::class.serializer() as KSerializer<LLMConfig<*>>
        serializer.serialize(encoder, value)
    }

    override fun deserialize(decoder: Decoder): LLMConfig<*> {
        throw UnsupportedOperationException("Deserialization is not supported!")
    }
}
