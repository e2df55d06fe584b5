package ai.grazie.code.agents.ideformer.model.agent

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Represents the system prompts for AI agents.
 * This optional parameter is used to define the system-level prompts that guide the AI model's behavior and responses.
 *
 * New instance of `SystemPrompt` can be instantiated in one of 3 ways:
 * - With [AgentSystemPromptProvider.fromString]
 * - With [AgentSystemPromptProvider.fromResources]
 * - With [AgentSystemPromptProvider.fromRegistry]
 *
 * Please, check `GlobalAgentToolsRegistry#Prompts` from `code-agents-tools-registry` submodule
 * for pre-implemented `SystemPrompt`s.
 *
 * @property prompt The system prompt text as a string.
 */
@Serializable(with = AgentSystemPrompt.Serializer::class)
public class AgentSystemPrompt(
    public val prompt: String
) {

    /**
     * A custom serializer for `SystemPrompt` to handle the serialization process.
     */
    internal object Serializer : KSerializer<AgentSystemPrompt> {

        /**
         * The descriptor is declared as a primitive string, so a prompt is encoded as a bare JSON
         * string such as "text" and not as an object with a prompt field.
         */
        override val descriptor: SerialDescriptor =
            PrimitiveSerialDescriptor("SystemPrompt", PrimitiveKind.STRING)

        override fun serialize(encoder: Encoder, value: AgentSystemPrompt) {
            encoder.encodeString(value.prompt)
        }

        /**
         * Any decoded string is accepted as is, including an empty one, because no check is
         * applied.
         */
        override fun deserialize(decoder: Decoder): AgentSystemPrompt {
            return AgentSystemPrompt(decoder.decodeString())
        }
    }
}
