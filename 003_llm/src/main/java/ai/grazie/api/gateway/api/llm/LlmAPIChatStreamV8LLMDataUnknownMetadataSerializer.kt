/*
 * Supplies a standalone serializer for the V8 UnknownMetadata singleton, matching its entry in the
 * V8 LLMData serializer: an empty structure named UnknownMetadata that decodes to the one object.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(kotlinx.serialization.InternalSerializationApi::class)

package ai.grazie.api.gateway.api.llm

import kotlinx.serialization.KSerializer
import kotlinx.serialization.internal.ObjectSerializer

internal object LlmAPIChatStreamV8LLMDataUnknownMetadataSerializer :
    () -> KSerializer<LlmAPI.Chat.Stream.V8.LLMData.UnknownMetadata> by {
        ObjectSerializer("UnknownMetadata", LlmAPI.Chat.Stream.V8.LLMData.UnknownMetadata, emptyArray())
    }
