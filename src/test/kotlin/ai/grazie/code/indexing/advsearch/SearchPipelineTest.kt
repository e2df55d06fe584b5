/*
 * Runs a search pipeline with a single step sequence. In it, a neighbour search step takes hits
 * from a fixed list and reads their snippet text, and a merge step then orders the hits across
 * files. The input already carries one result with content, which is expected to keep its text,
 * and the pipeline records one trace entry for the query.
 */
package ai.grazie.code.indexing.advsearch

import ai.grazie.code.indexing.advsearch.pipeline.SearchPipeline
import ai.grazie.code.indexing.advsearch.pipeline.SearchPipelineStepInput
import ai.grazie.code.indexing.advsearch.pipeline.SearchPipelineTrace
import ai.grazie.code.indexing.advsearch.pipeline.steps.MergeStep
import ai.grazie.code.indexing.advsearch.pipeline.steps.NeighborSearchStep
import ai.grazie.code.indexing.advsearch.pipeline.steps.StepSequence
import ai.grazie.code.indexing.advsearch.snippets.DummySnippetProvider
import ai.grazie.code.indexing.model.IndexItemType
import ai.grazie.code.indexing.model.SourcePosition
import ai.grazie.code.indexing.model.search.SearchPipelineConfig
import ai.grazie.code.indexing.model.search.SearchPipelineType
import ai.grazie.code.indexing.model.search.SearchResultWithType
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking

class SearchPipelineTest {
    /**
     * Each hit covers ten characters from its start and has no content yet.
     */
    private fun hit(path: String, start: Int, score: Double) =
        SearchResultWithType(SourcePosition(path, start.toUInt(), (start + 10).toUInt()), score, IndexItemType.CHUNKS)

    @Test
    fun `neighbour search fills missing snippets and the merge step interleaves the files`() = runBlocking {
        val index = listOf(hit("a.kt", 0, 0.9), hit("a.kt", 20, 0.8), hit("b.kt", 0, 0.7), hit("c.kt", 0, 0.0))
        // Knows the text of every indexed hit; each text contains the hit's path and start offset,
        // so the output shows where each content came from.
        val snippets = DummySnippetProvider(index.map { it.withContent("text of ${it.sourcePosition.relativePath}:${it.sourcePosition.startOffset}") })
        val pipeline = SearchPipeline(listOf(StepSequence(
            NeighborSearchStep({ _ -> index.withContent() }, snippets::readMissingSnippetContents),
            MergeStep(),
        )))
        val extra = hit("d.kt", 0, 0.5).withContent("given")
        val trace = mutableListOf<SearchPipelineTrace>()

        val results = pipeline.process(SearchPipelineStepInput("total", 10, SearchPipelineConfig(SearchPipelineType.NEIGHBOR_SEARCH_MERGE), listOf(extra)), trace).results

        // a.kt:20 scores 0.8, yet it falls behind b.kt (0.7) and d.kt (0.5), the best hits of
        // other files, while it stays ahead of c.kt at 0.0.
        assertEquals(listOf("a.kt:0", "b.kt:0", "d.kt:0", "a.kt:20", "c.kt:0"), results.map { "${it.sourcePosition.relativePath}:${it.sourcePosition.startOffset}" })
        assertEquals(listOf("text of a.kt:0", "text of b.kt:0", "given", "text of a.kt:20", "text of c.kt:0"), results.map { it.content })
        assertEquals("total", trace.single().value)
    }
}
