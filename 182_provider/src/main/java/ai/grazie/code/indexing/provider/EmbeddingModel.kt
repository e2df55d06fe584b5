/*
 * Enumerates the supported embedding models and looks them up by id. Each entry records its
 * backend source, its input token limit, separate compute and retrieve batch sizes, a dimension
 * cap, whether output is normalized, and an optional concurrency value.
 */
package ai.grazie.code.indexing.provider

import ai.grazie.code.indexing.model.profile.EmbarkLLMProfileIDs
import ai.grazie.model.cloud.exceptions.badRequest
import ai.grazie.model.llm.profile.OpenAIProfileIDs

/**
 * Unless an entry overrides them, both batch sizes default to 32, maxDimensions to 4096,
 * normalized to true and concurrentRequests to null.
 */
enum class EmbeddingModel(
    val id: String,
    val source: EmbeddingModelSource,
    val maxInputTokens: Int,
    val computeBatchSize: Int = 32,
    val retrieveBatchSize: Int = 32,
    val maxDimensions: Int = 4096,
    val normalized: Boolean = true,
    val concurrentRequests: Int? = null
) {
    /**
     * The positional arguments after the named maxInputTokens fill computeBatchSize 32,
     * retrieveBatchSize 1 and maxDimensions 2560, in declaration order.
     */
    Qwen3Medium(EmbarkLLMProfileIDs.Qwen3.medium.id, EmbeddingModelSource.EmbarkLlm, maxInputTokens = 32768, 32, 1, 2560),
    @Suppress("unused")
    OpenAILarge(OpenAIProfileIDs.Embedding.large.id, EmbeddingModelSource.GrazieLlm, maxInputTokens = 8191),
    @Suppress("unused")
    OpenAISmall(OpenAIProfileIDs.Embedding.small.id, EmbeddingModelSource.GrazieLlm, maxInputTokens = 8191),
    @Suppress("unused")
    OpenAIAda(OpenAIProfileIDs.Embedding.ada.id, EmbeddingModelSource.GrazieLlm, maxInputTokens = 8191),
    @Suppress("unused")
    IntellijSmall("small", EmbeddingModelSource.Local, maxInputTokens = 256),

    /**
     * Both Gemini entries compute one text per batch, but only GeminiLarge sets
     * concurrentRequests, to 4.
     */
    GeminiLarge("gemini-embedding-exp-03-07", EmbeddingModelSource.Google, maxInputTokens = 8191, computeBatchSize = 1, normalized = true, concurrentRequests = 4),
    GeminiVertexLarge("gemini-embedding-001", EmbeddingModelSource.Google, maxInputTokens = 8191, computeBatchSize = 1, normalized = true),

    @Suppress("unused")
    Mock("mock", EmbeddingModelSource.Mock, maxInputTokens = 8191),
    @Suppress("unused")
    MockSlow("mock-slow", EmbeddingModelSource.Mock, maxInputTokens = 8191);

    companion object {
        /**
         * Matches on the id string rather than the enum name and takes the first hit. An unknown
         * id goes to badRequest instead of returning null.
         */
        fun fromId(id: String): EmbeddingModel =
            entries.find { it.id == id } ?: badRequest("Unknown embedding model: $id")
    }
}
