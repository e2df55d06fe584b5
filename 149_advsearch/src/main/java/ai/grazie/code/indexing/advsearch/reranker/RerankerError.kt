/*
 * Reranking exception; a null message gets a default text.
 */
package ai.grazie.code.indexing.advsearch.reranker

class RerankerError(message: String? = null) : Exception(message ?: "Failed to rerank results")
