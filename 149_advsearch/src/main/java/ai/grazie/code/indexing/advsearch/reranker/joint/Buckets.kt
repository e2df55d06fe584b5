package ai.grazie.code.indexing.advsearch.reranker.joint

import io.github.oshai.kotlinlogging.KotlinLogging
import kotlin.math.ceil
import kotlin.math.ln
import kotlin.random.Random

private val logger = KotlinLogging.logger("Buckets")


/**
 * Creates overlapping buckets from a range of items.
 *
 * @param totalItems Total number of items to distribute into buckets
 * @param bucketsCount Number of buckets to create
 * @param bucketSize Maximum size of each bucket
 * @param initialSeed Optional seed for reproducible randomization
 * @return List of buckets where each bucket contains item indices
 */
fun createOverlappingBuckets(
    totalItems: Int,
    bucketsCount: Int,
    bucketSize: Int,
    initialSeed: Int = -1,
): List<List<Int>> {
    // The default seed -1 is still a fixed seed, so calls without a seed give the same buckets
    // every time.
    val random = Random(initialSeed)

    // If bucket size is larger than or equal to total items, return single bucket
    if (bucketSize >= totalItems) {
        // Returns one unshuffled bucket and ignores bucketsCount; totalItems 0 gives one empty
        // bucket.
        return listOf((0 ..< totalItems).toList())
    }

    val buckets = mutableListOf<List<Int>>()
    var currentItems = (0 ..< totalItems).toList().shuffled(random)

    while (buckets.size < bucketsCount) {
        if (currentItems.size >= bucketSize) {
            /** If we have enough items for a bucket */
            buckets.add(currentItems.take(bucketSize))
            currentItems = currentItems.drop(bucketSize)
        } else {
            /**
             * Take remaining items and fill the rest of the bucket
             * with random items from previously used items
             */
            val remainder = (0 ..< totalItems)
                .filter { it !in currentItems }
                .shuffled(random)
                .take(bucketSize - currentItems.size)

            // Items in remainder are drawn from outside currentItems, so a bucket never holds an
            // item twice. Example: 5 items, size 2, shuffle [3,0,4,1,2] gives [3,0], [4,1], then
            // [2] plus one other, such as [2,0].
            buckets.add(currentItems + remainder)
            // The next pool holds every item except the ones just reused.
            currentItems = (0 ..< totalItems)
                .filter { it !in remainder }
                .shuffled(random)
        }
    }

    return buckets
}

/**
 * Infers pairwise comparisons from scores within each bucket.
 *
 * @param scoredBuckets List of buckets with their corresponding scores
 * @return List of comparisons where each comparison is a triple of:
 *         (first item index, second item index, verdict for the first item)
 */
fun inferPairwiseComparisons(
    scoredBuckets: List<List<Double>>,
    buckets: List<List<Int>>,
): List<Triple<Int, Int, Verdict>> {
    val irrelevantIds = mutableSetOf<Int>()
    val comparisons = mutableListOf<Triple<Int, Int, Verdict>>()
    for ((bucket, bucketScores) in buckets.zip(scoredBuckets)) {
        // A score of exactly 0.0 anywhere makes the item irrelevant overall. Its comparisons from
        // other buckets are kept. Negative scores fall in neither group.
        val bucketIrrelevant = bucket.zip(bucketScores)
            .filter { (_, score) -> score == .0 }
            .map { (docId, _) -> docId }

        val (filteredBucket, filteredBucketScores) = bucket.zip(bucketScores)
            .filter { (_, score) -> score > .0 }
            .unzip()

        irrelevantIds.addAll(bucketIrrelevant)
        comparisons.addAll(inferPairwiseComparisonsFromBucket(filteredBucket, filteredBucketScores))
    }

    val relevantIds = buckets.flatten().toSet() - irrelevantIds
    logger.info { "Irrelevant ratio ${"%.2f".format(irrelevantIds.size / (irrelevantIds.size + relevantIds.size).toDouble())}" }

    // irrelevant loses to relevant
    for (ir in irrelevantIds) {
        for (r in relevantIds) {
            comparisons.add(Triple(ir, r, Verdict.LOSE))
        }
    }

    // irrelevant tie irrelevant
    for ((index, ir1) in irrelevantIds.toList().withIndex()) {
        for (ir2 in irrelevantIds.toList().drop(index + 1)) {
            comparisons.add(Triple(ir1, ir2, Verdict.TIE))
        }
    }

    return comparisons
}

private fun inferPairwiseComparisonsFromBucket(
    bucket: List<Int>,
    bucketScores: List<Double>,
): List<Triple<Int, Int, Verdict>> {
    return buildList {
        for (i in bucket.indices) {
            // j > i, so each pair is emitted once, with the verdict for bucket[i].
            for (j in i + 1 ..< bucket.size) {
                val verdict = when {
                    bucketScores[i] > bucketScores[j] -> Verdict.WIN
                    bucketScores[j] > bucketScores[i] -> Verdict.LOSE
                    else -> Verdict.TIE
                }
                add(Triple(bucket[i], bucket[j], verdict))
            }
        }
    }
}

/**
 * Calculates optimal number of buckets based on dataset size and bucket size.
 *
 * @param totalItems Total number of items to be distributed
 * @param bucketSize Maximum size of each bucket
 * @return Calculated number of buckets
 * @throws IllegalArgumentException if bucket size is invalid
 */
fun calculateBucketsCount(totalItems: Int, bucketSize: Int, balanceItemOccurrence: Boolean): Int {
    // A size of 1 would make ln(bucketSize) zero, leaving the division below without a usable
    // result.
    if (bucketSize <= 1) {
        throw IllegalArgumentException("Bucket size must be greater than 1")
    }

    // Example: 12 items, size 5 gives 12·ln12 / (5·ln5) ≈ 3.7, which rounds up to 4.
    val bucketsCount = ceil((totalItems * ln(totalItems.toDouble())) / (bucketSize * ln(bucketSize.toDouble()))).toInt()
    if (!balanceItemOccurrence) return bucketsCount

    // Continuing the example: 4·5 % 12 = 8, and 8 / 5 = 1 extra, giving 5 buckets. With totalItems
    // 0, this modulo throws ArithmeticException.
    val additionalBuckets = (bucketsCount * bucketSize % totalItems) / bucketSize
    return bucketsCount + additionalBuckets
}
