/*
 * Carries the user query and the number of wanted queries into the decomposition prompt.
 */
package ai.grazie.code.indexing.advsearch.expansion

data class DecomposerSample(
    val query: String,
    val count: Int,
)
