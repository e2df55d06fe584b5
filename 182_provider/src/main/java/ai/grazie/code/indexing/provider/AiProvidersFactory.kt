/*
 * Declares a factory contract that builds embedding, ranking and LLM-executor providers from the
 * clients passed in.
 */
package ai.grazie.code.indexing.provider

import ai.grazie.api.gateway.client.SuspendableAPIGatewayClient
import ai.grazie.code.indexing.model.IndexingLLMEmbeddingClient

interface AiProvidersFactory {
    fun createEmbeddingProvider(llmEmbeddingClient: IndexingLLMEmbeddingClient): EmbeddingProvider
    fun createRankingProvider(): RankingProvider
    /**
     * Callers may omit llmModelId, in which case it arrives as null.
     */
    fun createLlmExecutor(grazieClient: SuspendableAPIGatewayClient, llmModelId: String? = null): LLMExecutor
}
