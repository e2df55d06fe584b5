/*
 * Defines the prompt behind query decomposition. It asks the model for exactly count alternative
 * or simpler queries, one per line, with no extra text, which matches how DecomposerExpander
 * splits the reply on newlines. The template reads count and query from its DecomposerSample
 * receiver.
 */
@file:JvmName("DecomposerExpanderKt")

package ai.grazie.code.indexing.advsearch.expansion

import ai.grazie.code.indexing.provider.Prompt

internal val EXPANSION_DECOMPOSITION_TEMPLATE: Prompt<DecomposerSample> = Prompt<DecomposerSample> {
    //language=markdown
    """
    You are an AI language model tasked with generating multiple search queries to improve document retrieval from a vector database.
    Your goal is to overcome the limitations of distance-based similarity search by providing alternative formulations of the user's question.
    If the question is straightforward, generate alternative rephrasings. If the question is complex or multifaceted, simplify it into multiple subquestions while also generating expanded variations.
    In total, always generate exactly ${count} queries. Output only the queries as separate lines without any additional text.

    Original question: ${query}
""".trimIndent()
}
