/*
 * Builds the polymorphic serializer for chat stream V8 LLMData, where ToolCall stands in place of
 * V7's FunctionCall beside Content, FinishMetadata, QuotaMetadata and the UnknownMetadata
 * singleton. Each invocation of the object builds a new instance.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(kotlinx.serialization.InternalSerializationApi::class)

package ai.grazie.api.gateway.api.llm

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SealedClassSerializer
import kotlinx.serialization.internal.ObjectSerializer

internal object LlmAPIChatStreamV8LLMDataSerializer :
    () -> KSerializer<LlmAPI.Chat.Stream.V8.LLMData> by {
        /**
         * Subclass serial names must be distinct, because decoding looks up the serializer by that
         * name. The five serializers must stay in the same order as their classes, with
         * UnknownMetadata last, wrapped in ObjectSerializer.
         */
        SealedClassSerializer(
            serialName = "ai.grazie.api.gateway.api.llm.LlmAPI.Chat.Stream.V8.LLMData",
            baseClass = LlmAPI.Chat.Stream.V8.LLMData::class,
            subclasses = arrayOf(
                LlmAPI.Chat.Stream.V8.LLMData.Content::class,
                LlmAPI.Chat.Stream.V8.LLMData.FinishMetadata::class,
                LlmAPI.Chat.Stream.V8.LLMData.QuotaMetadata::class,
                LlmAPI.Chat.Stream.V8.LLMData.ToolCall::class,
                LlmAPI.Chat.Stream.V8.LLMData.UnknownMetadata::class
            ),
            subclassSerializers = arrayOf(
                LlmAPI.Chat.Stream.V8.LLMData.Content.serializer(),
                LlmAPI.Chat.Stream.V8.LLMData.FinishMetadata.serializer(),
                LlmAPI.Chat.Stream.V8.LLMData.QuotaMetadata.serializer(),
                LlmAPI.Chat.Stream.V8.LLMData.ToolCall.serializer(),
                ObjectSerializer("UnknownMetadata", LlmAPI.Chat.Stream.V8.LLMData.UnknownMetadata, emptyArray())
            ),
            emptyArray()
        )
    }
