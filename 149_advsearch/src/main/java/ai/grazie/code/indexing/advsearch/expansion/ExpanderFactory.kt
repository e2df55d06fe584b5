/*
 * Turns an ExpansionConfig into a ready expander. HYDE_DECOMPOSE gives a composite of a
 * hypothetical-answer expander and a five-query decomposer, with the original query kept first.
 * REFINE_EXPANSION gives a RefineExpander built from a caller-supplied snippet formatter.
 */
package ai.grazie.code.indexing.advsearch.expansion

import ai.grazie.code.indexing.model.search.ExpansionConfig
import ai.grazie.code.indexing.model.search.PipelineSearchResult
import ai.grazie.code.indexing.provider.LLMExecutor

object ExpanderFactory {
    fun <T : PipelineSearchResult<T>> create(
        config: ExpansionConfig,
        llm: LLMExecutor,
        formatSnippet: ((T) -> String)? = null,
    ): QueryExpander<T> {
        return when (config) {
            ExpansionConfig.HYDE_DECOMPOSE -> CompositeQueryExpander(
                listOf(
                    HydeExpander(llm),
                    DecomposerExpander(llm, 5),
                ),
                true,
            )

            ExpansionConfig.REFINE_EXPANSION -> {
                // Throws IllegalArgumentException when formatSnippet is null, because only this
                // branch needs it.
                requireNotNull(formatSnippet) { "formatSnippet is required for REFINE_EXPANSION" }
                RefineExpander(llm = llm, formatSnippet = formatSnippet)
            }
        }
    }
}
