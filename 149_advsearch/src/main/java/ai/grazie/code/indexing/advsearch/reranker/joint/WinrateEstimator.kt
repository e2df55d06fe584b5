/*
 * Turns pairwise verdicts into a global ranking. Each comparison credits its two candidate ids
 * with 1 and 0, 0 and 1, or 0.5 each, the credits are averaged per id, and the ids are returned
 * from highest to lowest average.
 */
package ai.grazie.code.indexing.advsearch.reranker.joint

/**
 * A simple approach that uses average winrate per candidate.
 */
internal class WinrateEstimator : GlobalOrderEstimator {
    override fun estimate(pairwiseComparisons: List<Triple<Int, Int, Verdict>>): List<Int> {
        // The candidate count is the largest id plus one, so ids act as 0-based indices, and maxOf
        // needs at least one comparison.
        val totalCandidates = pairwiseComparisons.maxOf { maxOf(it.first, it.second) } + 1
        val scores = mutableMapOf<Int, MutableList<Double>>()

        pairwiseComparisons.forEach { addScore(scores, it) }

        // An id that never appears scores 0.0. For example, WIN(0,1) and TIE(0,2) give averages
        // 0.75, 0.0 and 0.5, so the result is [0, 2, 1].
        val averageScores = (0..<totalCandidates).map { id -> scores[id]?.let { it.sum() / it.size } ?: .0 }

        // sortedByDescending is stable, so ids with equal averages stay in ascending id order.
        return averageScores.mapIndexed { index, score -> score to index }
            .sortedByDescending { it.first }
            .map { it.second }
    }

    private fun addScore(
        scores: MutableMap<Int, MutableList<Double>>,
        comparison: Triple<Int, Int, Verdict>,
        weight: Double = 1.0,
    ) {
        val (idA, idB, verdict) = comparison
        when (verdict) {
            Verdict.WIN -> {
                scores.getOrPut(idA) { mutableListOf() }.add(1 * weight)
                scores.getOrPut(idB) { mutableListOf() }.add(0 * weight)
            }

            Verdict.LOSE -> {
                scores.getOrPut(idA) { mutableListOf() }.add(0 * weight)
                scores.getOrPut(idB) { mutableListOf() }.add(1 * weight)
            }

            Verdict.TIE -> {
                scores.getOrPut(idA) { mutableListOf() }.add(0.5 * weight)
                scores.getOrPut(idB) { mutableListOf() }.add(0.5 * weight)
            }
        }
    }
}
