/*
 * Builds the polymorphic serializer for complete stream V8 LLMData. Its subclass set matches V7
 * exactly (Content, FinishMetadata, QuotaMetadata and UnknownMetadata), and only the type paths
 * differ.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(kotlinx.serialization.InternalSerializationApi::class)

package ai.grazie.api.gateway.api.llm

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SealedClassSerializer
import kotlinx.serialization.internal.ObjectSerializer

internal object LlmAPICompleteStreamV8LLMDataSerializer :
    () -> KSerializer<LlmAPI.Complete.Stream.V8.LLMData> by {
        /**
         * Encoding picks the serializer by the value's runtime class, so a FinishMetadata value
         * uses the serializer at index 1. Decoding picks it by the serial name read from the
         * input. The UnknownMetadata object is encoded as an empty structure and decoded back to
         * the same instance.
         */
        SealedClassSerializer(
            serialName = "ai.grazie.api.gateway.api.llm.LlmAPI.Complete.Stream.V8.LLMData",
            baseClass = LlmAPI.Complete.Stream.V8.LLMData::class,
            subclasses = arrayOf(
                LlmAPI.Complete.Stream.V8.LLMData.Content::class,
                LlmAPI.Complete.Stream.V8.LLMData.FinishMetadata::class,
                LlmAPI.Complete.Stream.V8.LLMData.QuotaMetadata::class,
                LlmAPI.Complete.Stream.V8.LLMData.UnknownMetadata::class
            ),
            subclassSerializers = arrayOf(
                LlmAPI.Complete.Stream.V8.LLMData.Content.serializer(),
                LlmAPI.Complete.Stream.V8.LLMData.FinishMetadata.serializer(),
                LlmAPI.Complete.Stream.V8.LLMData.QuotaMetadata.serializer(),
                ObjectSerializer("UnknownMetadata", LlmAPI.Complete.Stream.V8.LLMData.UnknownMetadata, emptyArray())
            ),
            emptyArray()
        )
    }
