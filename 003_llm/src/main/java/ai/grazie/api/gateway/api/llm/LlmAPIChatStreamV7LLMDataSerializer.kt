/*
 * Builds the polymorphic serializer for chat stream V7 LLMData over five subclasses, including the
 * singleton UnknownMetadata. The file-level suppression and opt-in let it call the library's
 * internal SealedClassSerializer and ObjectSerializer directly.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(kotlinx.serialization.InternalSerializationApi::class)

package ai.grazie.api.gateway.api.llm

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SealedClassSerializer
import kotlinx.serialization.internal.ObjectSerializer

internal object LlmAPIChatStreamV7LLMDataSerializer :
    () -> KSerializer<LlmAPI.Chat.Stream.V7.LLMData> by {
        /**
         * UnknownMetadata is an object, so instead of a generated serializer it is wrapped in
         * ObjectSerializer, with the short serial name UnknownMetadata rather than a qualified
         * one. That serializer writes an empty structure and decodes to the same instance. The
         * trailing empty array is the base class annotations.
         */
        SealedClassSerializer(
            serialName = "ai.grazie.api.gateway.api.llm.LlmAPI.Chat.Stream.V7.LLMData",
            baseClass = LlmAPI.Chat.Stream.V7.LLMData::class,
            subclasses = arrayOf(
                LlmAPI.Chat.Stream.V7.LLMData.Content::class,
                LlmAPI.Chat.Stream.V7.LLMData.FinishMetadata::class,
                LlmAPI.Chat.Stream.V7.LLMData.FunctionCall::class,
                LlmAPI.Chat.Stream.V7.LLMData.QuotaMetadata::class,
                LlmAPI.Chat.Stream.V7.LLMData.UnknownMetadata::class
            ),
            subclassSerializers = arrayOf(
                LlmAPI.Chat.Stream.V7.LLMData.Content.serializer(),
                LlmAPI.Chat.Stream.V7.LLMData.FinishMetadata.serializer(),
                LlmAPI.Chat.Stream.V7.LLMData.FunctionCall.serializer(),
                LlmAPI.Chat.Stream.V7.LLMData.QuotaMetadata.serializer(),
                ObjectSerializer("UnknownMetadata", LlmAPI.Chat.Stream.V7.LLMData.UnknownMetadata, emptyArray())
            ),
            emptyArray()
        )
    }
