/*
 * Writes any agent configuration by looking up the serializer generated for the value's concrete
 * class and handing the encoder to it, so each subclass is written with its own fields. Reading a
 * configuration back always throws.
 */
package ai.grazie.code.agents.ideformer.serialization

import ai.grazie.code.agents.ideformer.model.agent.IdeFormerAgent
import ai.grazie.code.agents.ideformer.model.agent.IdeFormerAgentConfig
import ai.grazie.code.agents.ideformer.model.agent.LLMConfig
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.serializer

/**
 * Serializes an [IdeFormerAgentConfig] object with the serializer of its runtime class.
 *
 * The descriptor describes the `llm_config`, `system_prompt`, `max_agent_iterations`
 * and `logging` elements. Deserialization is not supported.
 */
@OptIn(InternalSerializationApi::class)
internal object AgentConfigSerializer : KSerializer<IdeFormerAgentConfig<*>> {
    /**
     * The written shape comes from the runtime class serializer, not from these four elements, so
     * editing them does not change what serialize produces.
     */
    override val descriptor = buildClassSerialDescriptor("AgentConfig") {
        element("llm_config", descriptor = LLMConfig.serializer(IdeFormerAgent.serializer()).descriptor)
        element("system_prompt", String.serializer().nullable.descriptor)
        element("max_agent_iterations", String.serializer().nullable.descriptor)
        element("logging", String.serializer().nullable.descriptor)
    }

    override fun serialize(encoder: Encoder, value: IdeFormerAgentConfig<*>) {
        // value::class.serializer() returns a serializer typed to the subclass, and the unchecked
        // cast widens it; the lookup throws SerializationException when the class has no generated
        // serializer.
        @Suppress("UNCHECKED_CAST")
        val serializer = value::class.serializer() as KSerializer<IdeFormerAgentConfig<*>>
        serializer.serialize(encoder, value)
    }

    override fun deserialize(decoder: Decoder): IdeFormerAgentConfig<*> {
        throw UnsupportedOperationException("Deserialization is not supported!")
    }
}
