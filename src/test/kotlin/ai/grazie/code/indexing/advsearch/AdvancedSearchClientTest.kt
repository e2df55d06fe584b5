/*
 * Checks the LLM-driven search on top of the git-backed local index: AdvancedSearchClient
 * retrieves through a lambda the caller gives, refines queries from the snippets it found, and
 * reranks the candidates. The rerankers are also run alone with executors that give fixed answers,
 * so the score each candidate ends with can be worked out from those answers.
 */
package ai.grazie.code.indexing.advsearch

import ai.grazie.code.indexing.advsearch.reranker.RerankerFactory
import ai.grazie.code.indexing.advsearch.reranker.joint.ListwiseRanker
import ai.grazie.code.indexing.advsearch.reranker.relevance.LLMRelevanceRanker
import ai.grazie.code.indexing.advsearch.snippets.DocumentProviderSnippetProvider
import ai.grazie.code.indexing.ce.impl.EmbDocumentProviderImpl
import ai.grazie.code.indexing.client.indexDocs
import ai.grazie.code.indexing.model.IndexItemType
import ai.grazie.code.indexing.model.ProductionIndices
import ai.grazie.code.indexing.model.SourcePosition
import ai.grazie.code.indexing.model.search.SearchPipelineConfig
import ai.grazie.code.indexing.model.search.SearchPipelineType
import ai.grazie.code.indexing.model.search.SearchResultWithContent
import ai.grazie.code.indexing.model.search.SearchResultWithType
import ai.grazie.code.indexing.provider.LLMExecutor
import ai.grazie.code.indexing.provider.CodePromptLLMExecutor
import ai.jetbrains.code.prompt.executor.grazie.GrazieCodePromptExecutor
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking

class AdvancedSearchClientTest {
    @Test
    fun `queries refined by the LLM from the snippets found first retrieve from the local index, and the graded candidates carry the files' text`() = runBlocking {
        // Builds and indexes the two-file git project shared with the other client tests.
        val docs = indexDocs()
        // Every query the client passes to the retrieval lambda, in order.
        val queries = mutableListOf<String>()
        val client = AdvancedSearchClient(
            CodePromptLLMExecutor(GrazieCodePromptExecutor(docs.gateway)),
            DocumentProviderSnippetProvider(docs.project, EmbDocumentProviderImpl()),
            RerankerFactory(),
            SearchPipelineConfig(SearchPipelineType.RETRIEVE_EXPAND_RERANK),
        )

        // Asks for two results; each retrieval runs the query against the code-block index with a
        // limit of two.
        val results = client.advancedSearch("the amount of the password", 2) { query ->
            queries += query
            docs.search.search(ProductionIndices.CodeBlocks, query, 2, null).results
        }

        // The LLM stand-in repeats the refine prompt: its first five lines, the best snippet among them, become the queries.
        val login = "The login form checks the password of the user.\n"
        // The snippet header gives the file and its range, which here spans all of login.txt, from
        // 0 to the length of its text.
        assertEquals(listOf("the amount of the password", "Search results:", "Snippet 1:", "```", "docs/login.txt:0:${login.length}", login.trim()), queries)
        // Its answers are no relevance grades, so the candidates keep their retrieval scores, best first.
        assertEquals(listOf(login, "Invoices sum the amount of every item.\n"), results.map { it.content })
        // The returned list is already in descending score order.
        assertEquals(results.sortedByDescending { it.score }, results)
        docs.close()
    }

    @Test
    fun `rerankers order the candidates by the grades or the list that the LLM answers`() = runBlocking {
        // Three candidates with the same retrieval score of 0.5 and content naming their file, so
        // an answer can be keyed to one candidate.
        val candidates = listOf("a.kt", "b.kt", "c.kt").map {
            SearchResultWithType(SourcePosition(it, 0u, 5u), 0.5, IndexItemType.CHUNKS).withContent("code of $it")
        }
        // Grades 0-3 by the snippet's file, over three; a non-number keeps the retrieval score.
        val grades = object : LLMExecutor {
            override suspend fun answer(prompt: String, promptLabel: String, overrideModelId: String?, length: Long?) =
                mapOf("code of a.kt" to "1", "code of b.kt" to "3").entries.firstOrNull { it.key in prompt }?.value ?: "unsure"
        }
        // Worked through: b.kt graded 3 gives 3/3 = 1.0, c.kt gets no number and keeps 0.5, and
        // a.kt graded 1 gives 1/3, so the order is b, c, a.
        assertEquals(listOf("b.kt" to 1.0, "c.kt" to 0.5, "a.kt" to 1.0 / 3), LLMRelevanceRanker.create<SearchResultWithContent>(grades).rerank("q", candidates).map { it.groupingKey to it.score })

        val list = object : LLMExecutor {
            // Lists snippet 3, then snippet 1, and leaves snippet 2 out; the spaces around the
            // numbers are part of the answer.
            override suspend fun answer(prompt: String, promptLabel: String, overrideModelId: String?, length: Long?) = " 3 1 "
        }
        // Listed snippets take the first places and the unlisted one comes last; scores step down
        // evenly from 1.0 to 0.0 over the three places.
        assertEquals(listOf("c.kt" to 1.0, "a.kt" to 0.5, "b.kt" to 0.0), ListwiseRanker<SearchResultWithContent>(list).rerank("q", candidates).map { it.groupingKey to it.score })
    }

    @Test
    fun `a snippet that the LLM lists twice keeps the rank of its first place`() = runBlocking {
        val candidates = listOf("a.kt", "b.kt", "c.kt").map {
            SearchResultWithType(SourcePosition(it, 0u, 5u), 0.5, IndexItemType.CHUNKS).withContent("code of $it")
        }
        val list = object : LLMExecutor {
            override suspend fun answer(prompt: String, promptLabel: String, overrideModelId: String?, length: Long?) = "3 1 3"
        }
        // The second 3 is dropped, so the result matches an answer of 3 1: c.kt, then a.kt, then
        // the unlisted b.kt.
        assertEquals(listOf("c.kt" to 1.0, "a.kt" to 0.5, "b.kt" to 0.0), ListwiseRanker<SearchResultWithContent>(list).rerank("q", candidates).map { it.groupingKey to it.score })
    }
}
