/*
 * Holds one code search's settings: a required pipeline plus an optional reranker, query
 * expansion, candidate pool size and LLM profile, all null by default.
 */
package ai.grazie.code.indexing.model.search

import kotlinx.serialization.Serializable

@Serializable
data class SearchDescriptor(
    val pipeline: SearchPipelineConfig,
    val reranker: RerankerConfig? = null,
    val queryExpansion: ExpansionConfig? = null,
    val candidatesPoolSize: Int? = null,
    val llmProfile: String? = null
) {
    /**
     * Pipeline and reranker print by their value, and a null reranker prints "null".
     */
    override fun toString(): String =
        "pipeline=${pipeline.value},reranker=${reranker?.value},queryExpansion=$queryExpansion,candidatesPoolSize=$candidatesPoolSize,llmProfile=$llmProfile"

    companion object {
        val NEIGHBOR_SEARCH = SearchDescriptor(
            pipeline = SearchPipelineConfig.NEIGHBOR_SEARCH
        )
    }
}
