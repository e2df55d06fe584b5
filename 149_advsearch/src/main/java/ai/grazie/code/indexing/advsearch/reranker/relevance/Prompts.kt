/*
 * Holds the prompt that asks a model to grade one query and snippet pair on an integer scale of 0
 * to 3 and to answer with that number alone, the bare numeric reply that LLMRelevanceScorer
 * parses.
 */
package ai.grazie.code.indexing.advsearch.reranker.relevance

import ai.grazie.code.indexing.provider.Prompt

val RELEVANCE_PROMPT_3_GRADES: Prompt<RetrievedItem> = Prompt<RetrievedItem> {
    """
Given a query and a snippet of code, you must provide a score on an integer scale of 0 to 3 with the following meanings:
0 = represents that the code snippet has nothing to do with the query.
1 = represents that the code snippet seems related to the query but does not answer it.
2 = represents that the code snippet answers the query but may be indirect, incomplete, or requires some inference; relevant information might be mixed with extraneous details.
3 = represents that the code snippet is dedicated to the query and contains the exact answer, directly and comprehensively addressing it with clear and explicit information.

[INPUT]
QUERY: $query
CODE SNIPPET: 
$snippet
[/INPUT]

[INSTRUCTIONS]
Split this task into steps:  
1. **Understand the Intent (I):** Consider the functionality or behavior the query is seeking, such as solving a specific problem, implementing a feature, or answering a technical question.  
2. **Evaluate Match (M):** Assess how well the code snippet aligns with the intent of the query.  
   - Keep in mind that the snippet may be incomplete, truncated, or include auxiliary code not directly related to the main query.  
   - Account for synonyms, variable naming conventions, and structural variations in the code that might fulfill the query’s intent without directly mirroring its phrasing.  
   - Focus on whether the snippet provides the relevant logic, structure, or implementation to meet the query's need.  
3. **Determine the Final Score (O):** Assign a score based on the evaluation above.  
   - If uncertain, revisit the intent and matching steps to ensure your assessment is accurate.  

IMPORTANT: You MUST output ONLY the final score as an integer value. Do not provide any code in result. Do not include any explanations, reasoning, or additional text in your output.
[/INSTRUCTIONS]
The score is:
""".trimIndent()
}
