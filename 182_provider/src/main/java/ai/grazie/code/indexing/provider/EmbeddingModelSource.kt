/*
 * Lists the backends an EmbeddingModel can obtain its embeddings from.
 */
package ai.grazie.code.indexing.provider

enum class EmbeddingModelSource {
    GrazieLlm, Ollama, Google, Mock, Local, EmbarkLlm
}
