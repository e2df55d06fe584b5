/*
 * Serializable token counters that add field by field through plus; any field missing from input
 * deserializes as zero.
 */
package ai.grazie.code.indexing.model.agentic

import kotlinx.serialization.Serializable

@Serializable
data class AgenticTokenUsage(
    val inputTokens: Int = 0,
    val outputTokens: Int = 0,
    val cachedInputTokens: Int = 0,
    val cacheWriteTokens: Int = 0,
) {
    /**
     * Builds a new instance, leaving both operands unchanged, so running totals can be folded
     * starting from Zero.
     */
    operator fun plus(other: AgenticTokenUsage): AgenticTokenUsage = AgenticTokenUsage(
        inputTokens = inputTokens + other.inputTokens,
        outputTokens = outputTokens + other.outputTokens,
        cachedInputTokens = cachedInputTokens + other.cachedInputTokens,
        cacheWriteTokens = cacheWriteTokens + other.cacheWriteTokens,
    )

    companion object {
        // All-zero instance, the identity value for plus.
        val Zero = AgenticTokenUsage()
    }
}
