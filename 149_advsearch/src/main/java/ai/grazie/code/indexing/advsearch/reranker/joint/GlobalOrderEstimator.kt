/*
 * Turns pairwise index verdicts into one global ordering of indices.
 */
package ai.grazie.code.indexing.advsearch.reranker.joint

interface GlobalOrderEstimator {
    fun estimate(pairwiseComparisons: List<Triple<Int, Int, Verdict>>): List<Int>
}
