/*
 * Builds the listwise reranking prompt and holds the limits it shares with RetrievedItems and
 * ListwiseRanker. The template reads query, snippetsContents and snippets from the RetrievedItems
 * it is given. MAX_SNIPPET_LENGTH caps each snippet's text, and NO_RELEVANT_SNIPPETS_FOUND is the
 * phrase the prompt asks for and ListwiseRanker matches to read an empty ranking.
 */
package ai.grazie.code.indexing.advsearch.reranker.joint

import ai.grazie.code.indexing.model.search.PipelineSearchResult
import ai.grazie.code.indexing.provider.Prompt

/**
 * Characters kept per snippet after trimming, applied in RetrievedItems.snippetsContents; a
 * 5000-character snippet keeps its first 2000.
 */
internal const val MAX_SNIPPET_LENGTH = 2000

/**
 * ListwiseRanker matches this case-insensitively and drops everything from its last occurrence
 * before parsing, so "3 1 NO RELEVANT SNIPPETS FOUND" yields [3, 1].
 */
internal val NO_RELEVANT_SNIPPETS_FOUND: String = "NO RELEVANT SNIPPETS FOUND"

/**
 * Builds a prompt asking the LLM to order snippets by relevance to the query,
 * using step-by-step task decomposition.
 */
fun <T: PipelineSearchResult<T>> createListwisePrompt(): Prompt<RetrievedItems<T>> {
    // Ids are 1-based to match the "Snippet N" headers, e.g. "1 2 3" for three snippets;
    // ListwiseRanker splits the answer on single spaces and rejects non-numeric or out-of-range
    // ids.
    return Prompt<RetrievedItems<T>> {
        """
Given a query and a snippets of code, you must rank snippets by relevance to the query.

Here is a cheatsheet for the different categories of relevance:

- code snippet is dedicated to the query and contains the exact answer, directly and comprehensively addressing it with clear and explicit information.
- code snippet answers the query but may be indirect, incomplete, or requires some inference; relevant information might be mixed with extraneous details.
- code snippet seems related to the query but does not answer it.
- code snippet has nothing to do with the query.

Your input is:

QUERY: $query
CODE SNIPPETS:
$snippetsContents

[INSTRUCTIONS]
Split this task into steps:
1. **Understand the Intent (I):** Consider the functionality or behavior the query is seeking, such as solving a specific problem, implementing a feature, or answering a technical question.
2. **Evaluate Match (M):** Assess how well the each code snippet aligns with the intent of the query.
   - Keep in mind that the snippet may be incomplete, truncated, or include auxiliary code not directly related to the main query.
   - Account for synonyms, variable naming conventions, and structural variations in the code that might fulfill the query's intent without directly mirroring its phrasing.
   - Focus on whether the snippet provides the relevant logic, structure, or implementation to meet the query's need.
3. **Determine the Final Position (P):** Having relevance for each snippet established, find best order of snippets, from most relevant to least relevant.
   - If uncertain, revisit the intent and matching steps to ensure your assessment is accurate.
IMPORTANT: You MUST output ONLY the indices of snippets separated by space, in order of relevance. Do not include any explanations, reasoning, or additional text in your output.
Do not include irrelevant snippets.
In case when there are no relevant snippets found, answer only with "${NO_RELEVANT_SNIPPETS_FOUND}", without mentioning any ids
[/INSTRUCTIONS]
All snippet ids: ${snippets.indices.map { it + 1 }.joinToString(" ")}
The order of snippets is:
""".trim()
    }
}
