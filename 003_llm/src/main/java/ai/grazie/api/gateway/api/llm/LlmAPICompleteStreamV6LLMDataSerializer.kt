/*
 * Builds the polymorphic serializer for complete stream V6 LLMData, covering only Content and
 * QuotaMetadata, with no function-call subclass.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(kotlinx.serialization.InternalSerializationApi::class)

package ai.grazie.api.gateway.api.llm

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SealedClassSerializer

internal object LlmAPICompleteStreamV6LLMDataSerializer :
    () -> KSerializer<LlmAPI.Complete.Stream.V6.LLMData> by {
        /**
         * Invoking the object reruns this lambda. The subclass at index i is handled by the
         * serializer at index i, so Content pairs with index 0 and QuotaMetadata with index 1.
         */
        SealedClassSerializer(
            serialName = "ai.grazie.api.gateway.api.llm.LlmAPI.Complete.Stream.V6.LLMData",
            baseClass = LlmAPI.Complete.Stream.V6.LLMData::class,
            subclasses = arrayOf(
                LlmAPI.Complete.Stream.V6.LLMData.Content::class,
                LlmAPI.Complete.Stream.V6.LLMData.QuotaMetadata::class
            ),
            subclassSerializers = arrayOf(
                LlmAPI.Complete.Stream.V6.LLMData.Content.serializer(),
                LlmAPI.Complete.Stream.V6.LLMData.QuotaMetadata.serializer()
            ),
            emptyArray()
        )
    }
