/*
 * Builds the polymorphic serializer for chat stream V6 LLMData, which adds QuotaMetadata to the
 * Content and FunctionCall subclasses. Callers invoke the object as a function to obtain it.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(kotlinx.serialization.InternalSerializationApi::class)

package ai.grazie.api.gateway.api.llm

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SealedClassSerializer

internal object LlmAPIChatStreamV6LLMDataSerializer :
    () -> KSerializer<LlmAPI.Chat.Stream.V6.LLMData> by {
        /**
         * The arrays pair by index, so QuotaMetadata at index 2 is written and read by the
         * serializer at index 2. A new subclass needs its serializer inserted at the same
         * position.
         */
        SealedClassSerializer(
            serialName = "ai.grazie.api.gateway.api.llm.LlmAPI.Chat.Stream.V6.LLMData",
            baseClass = LlmAPI.Chat.Stream.V6.LLMData::class,
            subclasses = arrayOf(
                LlmAPI.Chat.Stream.V6.LLMData.Content::class,
                LlmAPI.Chat.Stream.V6.LLMData.FunctionCall::class,
                LlmAPI.Chat.Stream.V6.LLMData.QuotaMetadata::class
            ),
            subclassSerializers = arrayOf(
                LlmAPI.Chat.Stream.V6.LLMData.Content.serializer(),
                LlmAPI.Chat.Stream.V6.LLMData.FunctionCall.serializer(),
                LlmAPI.Chat.Stream.V6.LLMData.QuotaMetadata.serializer()
            ),
            emptyArray()
        )
    }
