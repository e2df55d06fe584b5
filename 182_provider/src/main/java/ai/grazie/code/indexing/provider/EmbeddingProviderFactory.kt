/*
 * A functional interface, so a lambda can serve as the factory that creates EmbeddingProvider
 * instances.
 */
package ai.grazie.code.indexing.provider

fun interface EmbeddingProviderFactory {
    fun createEmbeddingProvider(): EmbeddingProvider
}
