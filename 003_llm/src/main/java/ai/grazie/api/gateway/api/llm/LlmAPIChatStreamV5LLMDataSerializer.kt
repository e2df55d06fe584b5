/*
 * Builds the polymorphic serializer for chat stream V5 LLMData, choosing the Content or
 * FunctionCall subclass by runtime class when encoding and by serial name when decoding.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(kotlinx.serialization.InternalSerializationApi::class)

package ai.grazie.api.gateway.api.llm

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SealedClassSerializer

internal object LlmAPIChatStreamV5LLMDataSerializer :
    () -> KSerializer<LlmAPI.Chat.Stream.V5.LLMData> by {
        /**
         * The class and serializer arrays pair by index and must have the same length. Invoking
         * the object reruns this lambda, so each call returns a new serializer.
         */
        SealedClassSerializer(
            serialName = "ai.grazie.api.gateway.api.llm.LlmAPI.Chat.Stream.V5.LLMData",
            baseClass = LlmAPI.Chat.Stream.V5.LLMData::class,
            subclasses = arrayOf(
                LlmAPI.Chat.Stream.V5.LLMData.Content::class,
                LlmAPI.Chat.Stream.V5.LLMData.FunctionCall::class
            ),
            subclassSerializers = arrayOf(
                LlmAPI.Chat.Stream.V5.LLMData.Content.serializer(),
                LlmAPI.Chat.Stream.V5.LLMData.FunctionCall.serializer()
            ),
            emptyArray()
        )
    }
