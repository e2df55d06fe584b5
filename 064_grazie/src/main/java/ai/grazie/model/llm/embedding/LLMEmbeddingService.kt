package ai.grazie.model.llm.embedding

import ai.grazie.emb.DoubleTextEmbedding
import ai.grazie.model.llm.profile.WithLLMProfile
import ai.grazie.utils.attributes.Attributes

/**
 * Provides a service that accepts texts and returns their embeddings in latent space
 * of an LLM model.
 */
interface LLMEmbeddingService : WithLLMProfile {
    /**
     * Get the embedding of a single text.
     * @param text The text to embed.
     * @param parameters Parameters available in various services for various purposes.
     * @return The embedding vector of the provided text.
     */
    @Deprecated(message = "In favor of embed with list")
    suspend fun embed(text: String, parameters: Attributes = Attributes.empty): DoubleTextEmbedding =
        embedWithMetadata(listOf(text), parameters).embeddings.first()

    /**
     * Get the embedding of a list of texts.
     * @param text The text to embed.
     * @param parameters Parameters available in various services for various purposes.
     * @return The list of embedding vectors for each provided text.
     */
    @Deprecated(message = "In favor of embedWithMetadata")
    suspend fun embed(text: List<String>, parameters: Attributes = Attributes.empty): List<DoubleTextEmbedding> =
        embedWithMetadata(text, parameters).embeddings


    /**
     * Get the embedding of a list of texts.
     * @param text The text to embed.
     * @param parameters Parameters available in various services for various purposes.
     * @return The list of embedding vectors for each provided text, with execution metadata.
     */
    suspend fun embedWithMetadata(text: List<String>, parameters: Attributes = Attributes.empty): LLMEmbeddingData
}
