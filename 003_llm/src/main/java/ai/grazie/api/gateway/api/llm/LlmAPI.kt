/*
 * Nests the piece types by answer kind and protocol version, so a caller picks a type such as
 * LlmAPI.Chat.Stream.V8.LLMData for the version it speaks. Each version is a sealed class whose
 * serialization goes, through the with argument, to a separate delegate serializer instead of the
 * plugin's default sealed form. Later versions add variants: quota numbers from V6, then finish
 * reasons and an unknown-metadata marker from V7. In chat, V8 replaces function calls with tool
 * calls that carry ids.
 */
package ai.grazie.api.gateway.api.llm

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

/**
 * The pieces of streamed LLM answers as the AI platform's gateway sends them, one JSON object a
 * piece, by protocol version: chat answers (text, function or tool calls, metadata) and plain
 * completions.
 */
public object LlmAPI {
    /**
     * Chat pieces can carry calls that the model makes; the completion types below have no call
     * variant.
     */
    public object Chat {
        public object Stream {
            /**
             * The oldest chat version here has only text pieces and function-call pieces.
             */
            public object V5 {
                /**
                 * The JSON layout, including how a piece is matched to a variant, is decided by
                 * the delegate and not by the class discriminator that the default sealed
                 * serializer would expect.
                 */
                @Serializable(with = LLMData.Serializer::class)
                public sealed class LLMData {
                    @Serializable public data class Content(val content: String) : LLMData()
                    /**
                     * name may be missing from a piece and then defaults to null; content has no
                     * default, so it is required.
                     */
                    @Serializable public data class FunctionCall(val name: String? = null, val content: String) : LLMData()
                    /**
                     * The object forwards every KSerializer member to one delegate instance,
                     * created when the object is initialized.
                     */
                    internal object Serializer : KSerializer<LLMData> by LlmAPIChatStreamV5LLMDataSerializer()
                }
            }

            public object V6 {
                @Serializable(with = LLMData.Serializer::class)
                public sealed class LLMData {
                    @Serializable public data class Content(val content: String) : LLMData()
                    @Serializable public data class FunctionCall(val name: String? = null, val content: String) : LLMData()
                    /**
                     * First appears in V6; its three numbers have no defaults, so all of them are
                     * required.
                     */
                    @Serializable public data class QuotaMetadata(val spent: Double, val max: Double, val current: Double) : LLMData()
                    internal object Serializer : KSerializer<LLMData> by LlmAPIChatStreamV6LLMDataSerializer()
                }
            }

            public object V7 {
                @Serializable(with = LLMData.Serializer::class)
                public sealed class LLMData {
                    @Serializable public data class Content(val content: String) : LLMData()
                    @Serializable public data class FunctionCall(val name: String? = null, val content: String) : LLMData()
                    @Serializable public data class FinishMetadata(val reason: String) : LLMData()
                    @Serializable public data class QuotaMetadata(val spent: Double, val max: Double, val current: Double) : LLMData()
                    /**
                     * A single instance stands for every piece of this kind, and its own delegate
                     * serializer is used wherever the type is serialized on its own.
                     */
                    @Serializable(with = UnknownMetadata.Serializer::class)
                    public data object UnknownMetadata : LLMData() {
                        internal object Serializer : KSerializer<UnknownMetadata> by LlmAPIChatStreamV7LLMDataUnknownMetadataSerializer()
                    }
                    internal object Serializer : KSerializer<LLMData> by LlmAPIChatStreamV7LLMDataSerializer()
                }
            }

            /**
             * V8 has no FunctionCall, so code moving from V7 has to handle ToolCall, which adds an
             * id.
             */
            public object V8 {
                @Serializable(with = LLMData.Serializer::class)
                public sealed class LLMData {
                    @Serializable public data class Content(val content: String) : LLMData()
                    /** A piece of the tool call [id]; the [name] comes on its first piece. */
                    @Serializable public data class ToolCall(val id: String? = null, val name: String? = null, val content: String) : LLMData()
                    @Serializable public data class FinishMetadata(val reason: String) : LLMData()
                    @Serializable public data class QuotaMetadata(val spent: Double, val max: Double, val current: Double) : LLMData()
                    @Serializable(with = UnknownMetadata.Serializer::class)
                    public data object UnknownMetadata : LLMData() {
                        internal object Serializer : KSerializer<UnknownMetadata> by LlmAPIChatStreamV8LLMDataUnknownMetadataSerializer()
                    }
                    internal object Serializer : KSerializer<LLMData> by LlmAPIChatStreamV8LLMDataSerializer()
                }
            }
        }
    }

    /**
     * Plain completions have only text and metadata pieces, and here they start at V6.
     */
    public object Complete {
        public object Stream {
            public object V6 {
                @Serializable(with = LLMData.Serializer::class)
                public sealed class LLMData {
                    @Serializable public data class Content(val content: String) : LLMData()
                    @Serializable public data class QuotaMetadata(val spent: Double, val max: Double, val current: Double) : LLMData()
                    internal object Serializer : KSerializer<LLMData> by LlmAPICompleteStreamV6LLMDataSerializer()
                }
            }

            public object V7 {
                @Serializable(with = LLMData.Serializer::class)
                public sealed class LLMData {
                    @Serializable public data class Content(val content: String) : LLMData()
                    @Serializable public data class FinishMetadata(val reason: String) : LLMData()
                    @Serializable public data class QuotaMetadata(val spent: Double, val max: Double, val current: Double) : LLMData()
                    @Serializable(with = UnknownMetadata.Serializer::class)
                    public data object UnknownMetadata : LLMData() {
                        internal object Serializer : KSerializer<UnknownMetadata> by LlmAPICompleteStreamV7LLMDataUnknownMetadataSerializer()
                    }
                    internal object Serializer : KSerializer<LLMData> by LlmAPICompleteStreamV7LLMDataSerializer()
                }
            }

            /**
             * The same variants as completion V7, each bound to V8's own delegate serializers.
             */
            public object V8 {
                @Serializable(with = LLMData.Serializer::class)
                public sealed class LLMData {
                    @Serializable public data class Content(val content: String) : LLMData()
                    @Serializable public data class FinishMetadata(val reason: String) : LLMData()
                    @Serializable public data class QuotaMetadata(val spent: Double, val max: Double, val current: Double) : LLMData()
                    @Serializable(with = UnknownMetadata.Serializer::class)
                    public data object UnknownMetadata : LLMData() {
                        internal object Serializer : KSerializer<UnknownMetadata> by LlmAPICompleteStreamV8LLMDataUnknownMetadataSerializer()
                    }
                    internal object Serializer : KSerializer<LLMData> by LlmAPICompleteStreamV8LLMDataSerializer()
                }
            }
        }
    }
}
