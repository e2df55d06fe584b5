/*
 * Asks a language model for alternative search queries, given an original query and its
 * preliminary results. expand trims the results to at most ten, wraps them with the query and
 * count in a RefineSample, and renders that through the prompt from createRefineExpansionPrompt.
 * It then turns the model's reply into one query per non-blank line.
 */
package ai.grazie.code.indexing.advsearch.expansion

import ai.grazie.code.indexing.model.search.PipelineSearchResult
import ai.grazie.code.indexing.provider.LLMExecutor
import ai.grazie.code.indexing.provider.Prompt
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlin.coroutines.cancellation.CancellationException

/**
 * count is both the number of queries the prompt asks for and the cap on lines returned;
 * formatSnippet turns each result into the text shown to the model.
 */
class RefineExpander<T: PipelineSearchResult<T>>(
    private val llm: LLMExecutor,
    private val count: Int = 5,
    private val formatSnippet: (T) -> String,
    private val prompt: Prompt<RefineSample<T>> = createRefineExpansionPrompt()
) : QueryExpander<T> {
    override suspend fun expand(query: String, results: List<T>?): List<String> {
        // Checked before the try block, so null results throw IllegalArgumentException to the
        // caller instead of giving an empty list.
        require(results != null) { "Results must be provided for refinement" }
        // Deduplication by groupingKey happens only above ten results: 25 results with 12 distinct
        // keys keep the first 10 distinct ones, while 8 results with repeated keys all pass
        // through unchanged.
        val resultsDedupTruncated = if (results.size > MAX_CONTEXT_SNIPPET_SAMPLES) {
            results
                .distinctBy { it.groupingKey }
                .take(MAX_CONTEXT_SNIPPET_SAMPLES)
        } else {
            results
        }

        // Any model or parsing failure but cancellation is logged and yields an empty list, so
        // callers must handle getting no queries.
        return try {
            val sample = RefineSample(query, count, resultsDedupTruncated, formatSnippet)
            val expanded = llm.answer(prompt, sample)
            logger.info { "Expanded $query:\n\n$expanded" }
            // Blank lines are dropped and at most count lines kept; a shorter reply gives fewer
            // queries, and any numbering or bullets the model adds stay in the query text.
            expanded
                .split("\n")
                .filter { it.isNotBlank() }
                .take(count)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            logger.error(error) { "Failed to expand query: $query" }
            emptyList()
        }
    }

    companion object {
        private val logger = KotlinLogging.logger { }
    }
}

private const val MAX_SNIPPET_LENGTH = 2000
/**
 * Also the size above which expand deduplicates results.
 */
private const val MAX_CONTEXT_SNIPPET_SAMPLES = 10

/**
 * Default template: it reads snippetsContents, count and query from the RefineSample, putting the
 * snippets first and the original question last.
 */
fun <T: PipelineSearchResult<T>> createRefineExpansionPrompt(): Prompt<RefineSample<T>> =
    Prompt {
        """
Search results:

$snippetsContents

---

You are an AI language model tasked with generating multiple search queries to improve document retrieval from a vector database.
You have access to the user's original question as well as preliminary search results obtained via kNN nearest neighbor search.
Your goal is to overcome the limitations of distance-based similarity search by providing different queries.
Your objective is to help locate all files that are either necessary for providing a complete answer or need modifications to fulfill the user's request.

[INSTRUCTIONS]
Split the task into steps:
1. Understand the Intent: Consider the functionality or behavior the query is seeking, such as solving a specific problem, implementing a feature, or answering a technical question.
2. Analyze the preliminary results to identify missing details or unaddressed aspects of the user's query.
3. Analyze the preliminary results to understand the properties and specific of the contents in the database.
4. Determine the best match: Create a query that aligns with database contents and addresses the missing details or aspects of the user's query.

Helpful tips:
* If the original question is complex, multifaceted, or incomplete, create targeted sub-queries addressing any missing pieces.
* If the original question is clear and simple, refine the query based on preliminary results for better matching.
* You may directly suggest specific missing filenames, function/class/module names, or paths as separate queries.
* You may directly suggest hypothetical one-line snippet as a query for a better match with potential answer.
* Sometimes query formulated as direct question simply can't be found in database. Imagine yourself as a Senior SWE trying to figure out where to find specific code or localize a bug, what queries would you try?
* Your query must be diverse, do not repeat the same keywords in all of them.

IMPORTANT: Output only the queries, each query as a separate line without additional explanations or text. Always generate exactly $count queries in total.
[/INSTRUCTIONS]

Original question: $query
""".trim()
    }
