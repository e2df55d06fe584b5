package ai.grazie.code.indexing.advsearch.reranker.joint

import ai.grazie.code.indexing.advsearch.reranker.Reranker
import ai.grazie.code.indexing.model.search.PipelineSearchResult
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Reranker that allows applying some well-known reranker to any number of candidates.
 * It splits the candidate set into several smaller buckets, uses the base [baseReranker] on these buckets,
 * then estimates the global candidate order using these bucket ranking results and assigns reciprocal-rank
 * scores to the candidates in that order.
 *
 *  @property baseReranker The underlying reranker used to score a bucket of candidates at once.
 *  @property bucketSize Number of candidates being scored at once.
 *  @property balanceItemOccurrence When true, ensures all candidates appear approximately equal times across buckets.
 *  When false, allows arbitrary candidate distribution across buckets. Default is false (no balancing).
 */
public class JointRanker<T : PipelineSearchResult<T>>(
    private val baseReranker: Reranker<T>,
    private val globalRanker: GlobalOrderEstimator,
    private val bucketSize: Int = 10,
    private val balanceItemOccurrence: Boolean = false,
    private val maxBucketsCount: Int = 100
) : Reranker<T> {
    override suspend fun rerank(query: String, candidates: List<T>): List<T> {
        // Fewer than two candidates leave nothing to compare, so they are returned unchanged and
        // unscored.
        if (candidates.size < 2) return candidates
        // Calculate the number of overlapping buckets for candidates
        val bucketsCount = minOf(calculateBucketsCount(candidates.size, bucketSize, balanceItemOccurrence), maxBucketsCount)

        // Split candidates into overlapping buckets
        val buckets = createOverlappingBuckets(candidates.size, bucketsCount, bucketSize, query.hashCode())
        logger.info { "Created ${buckets.size} overlapping buckets for ${candidates.size} candidates." }

        // Apply base reranker to the buckets and get local ranks
        val bucketRankings = calculateBucketRankings(buckets, query, candidates)
        // Infer global order from bucket rankings
        val bucketRankingsScores = bucketRankings.map { bucket -> bucket.map { it.score } }
        // Relies on each score list being in the same order as its bucket's indices, which
        // calculateBucketRankings restores.
        val comparisons = inferPairwiseComparisons(bucketRankingsScores, buckets)
        val sortedIds = globalRanker.estimate(comparisons)
        // Reciprocal rank: positions 1, 2 and 10 get 1.0, 0.5 and 0.1. Only ids returned by the
        // estimator appear in the result.
        return sortedIds.mapIndexed { index, id ->
            val rank = 1.0 / (index + 1)
            candidates[id].withScore(rank)
        }
    }

    suspend fun calculateBucketRankings(buckets: List<List<Int>>, query: String, candidates: List<T>): List<List<T>> {
        val rankings = coroutineScope {
            // Buckets are reranked concurrently; if any call fails, coroutineScope cancels the
            // rest and the whole rerank fails.
            buckets.map { bucket ->
                // A bucket that the base reranker leaves unranked keeps its items with their scores.
                async { bucket.map { candidates[it] }.let { items -> baseReranker.rerank(query, items) ?: items } }
            }.awaitAll()
        }
        // Restore each bucket's original item order so scores line up with bucket indices
        return rankings.mapIndexed { id, result ->
            val groupingKeys = buckets[id].map { candidates[it].groupingKey }
            // Items sharing a grouping key get the same index and keep the reranker's relative
            // order, since sortedBy is stable.
            result.sortedBy { groupingKeys.indexOf(it.groupingKey) }
        }
    }

    companion object {
        private val logger = KotlinLogging.logger {}
    }
}
