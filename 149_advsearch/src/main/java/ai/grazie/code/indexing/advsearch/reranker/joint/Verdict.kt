package ai.grazie.code.indexing.advsearch.reranker.joint

/**
 * Represents the outcome of the comparison of user intents relevance.
 *
 * @property value An integer representation of the outcome.
 */
enum class Verdict(val value: Int) {
    /**
     * WIN is positive, LOSE negative and TIE zero.
     */
    WIN(1),
    LOSE(-1),
    TIE(0)
}
