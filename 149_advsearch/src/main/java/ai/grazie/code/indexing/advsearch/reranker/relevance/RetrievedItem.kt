/*
 * Carries one query and code snippet pair into a scoring prompt.
 */
package ai.grazie.code.indexing.advsearch.reranker.relevance

data class RetrievedItem(
    val query: String,
    val snippet: String
)
