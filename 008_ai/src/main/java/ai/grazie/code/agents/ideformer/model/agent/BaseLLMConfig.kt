package ai.grazie.code.agents.ideformer.model.agent

import ai.grazie.code.agents.ideformer.serialization.LLMConfigSerializer
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SealedClassSerializer
import kotlinx.serialization.Serializable

/**
 * Represents the base marker for all `LLM` configurations.
 */
@Serializable
public sealed interface BaseLLMConfig {

    /**
     * A companion object for `BaseLLMConfig` that provides a serializer for `BaseLLMConfig`.
     */
    public companion object {

        /**
         * The serializer for `BaseLLMConfig`.
         */
        public fun serializer(): KSerializer<BaseLLMConfig> {
            // Subclasses and their serializers pair up by index, so both arrays must grow
            // together. Only LLMConfig is registered, and the last array is empty.
            return SealedClassSerializer(
                "ai.grazie.code.agents.ideformer.model.agent.BaseLLMConfig",
                BaseLLMConfig::class,
                arrayOf(LLMConfig::class),
                arrayOf(LLMConfigSerializer()),
                emptyArray()
            )
        }
    }
}
