/*
 * Builds the polymorphic serializer for complete stream V7 LLMData from Content, FinishMetadata,
 * QuotaMetadata and the UnknownMetadata singleton, like chat stream V7 without FunctionCall. The
 * suppression and opt-in allow use of the internal serializer classes.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(kotlinx.serialization.InternalSerializationApi::class)

package ai.grazie.api.gateway.api.llm

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SealedClassSerializer
import kotlinx.serialization.internal.ObjectSerializer

internal object LlmAPICompleteStreamV7LLMDataSerializer :
    () -> KSerializer<LlmAPI.Complete.Stream.V7.LLMData> by {
        /**
         * The four class and serializer entries must stay in the same order. UnknownMetadata uses
         * ObjectSerializer with the short serial name UnknownMetadata, the same as the chat
         * variants, while the base keeps its fully qualified name.
         */
        SealedClassSerializer(
            serialName = "ai.grazie.api.gateway.api.llm.LlmAPI.Complete.Stream.V7.LLMData",
            baseClass = LlmAPI.Complete.Stream.V7.LLMData::class,
            subclasses = arrayOf(
                LlmAPI.Complete.Stream.V7.LLMData.Content::class,
                LlmAPI.Complete.Stream.V7.LLMData.FinishMetadata::class,
                LlmAPI.Complete.Stream.V7.LLMData.QuotaMetadata::class,
                LlmAPI.Complete.Stream.V7.LLMData.UnknownMetadata::class
            ),
            subclassSerializers = arrayOf(
                LlmAPI.Complete.Stream.V7.LLMData.Content.serializer(),
                LlmAPI.Complete.Stream.V7.LLMData.FinishMetadata.serializer(),
                LlmAPI.Complete.Stream.V7.LLMData.QuotaMetadata.serializer(),
                ObjectSerializer("UnknownMetadata", LlmAPI.Complete.Stream.V7.LLMData.UnknownMetadata, emptyArray())
            ),
            emptyArray()
        )
    }
