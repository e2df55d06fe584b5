/*
 * Writes any IdeFormerAgentConfig by looking up, at call time, the serializer of the value's
 * runtime class, so each subclass is written with its own fields. Reading is refused, so this
 * serializer works one way only.
 */
package ai.grazie.code.agents.ideformer.serialization

import ai.grazie.code.agents.ideformer.model.agent.configs.IdeFormerAgentConfig
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.serializer

object AgentConfigSerializer : KSerializer<IdeFormerAgentConfig> {
    /**
     * This class descriptor declares no elements, so it does not list the fields the delegated
     * serializer actually writes.
     */
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("AgentConfigSerializer")

    // Delegates to the serializer of the concrete runtime class of the config.
    @OptIn(InternalSerializationApi::class)
    override fun serialize(encoder: Encoder, value: IdeFormerAgentConfig) {
        // The cast holds because the serializer comes from the value's own class. Lookup fails at
        // runtime for a class without a generated serializer.
        val actualSerializer: KSerializer<IdeFormerAgentConfig> = value::class.serializer() as KSerializer<IdeFormerAgentConfig>
        actualSerializer.serialize(encoder, value)
    }

    override fun deserialize(decoder: Decoder): IdeFormerAgentConfig {
        // Every decode attempt ends here with this exception.
        throw UnsupportedOperationException("Deserialization is not supported!")
    }
}
