/*
 * Distinguishes the tasks an embedding request is made for, with Compute as the default in
 * EmbeddingProvider.embed.
 */
package ai.grazie.code.indexing.provider

enum class EmbeddingTask {
    Compute, Retrieve
}
