/*
 * Splits texts into batches limited by count and by an estimated token budget, sends the batches
 * to the delegate concurrently on the IO dispatcher, and joins the results in input order. Texts
 * estimated over the budget are cut down before batching. A batch rejected as too large is retried
 * one text at a time, while retrieve goes straight to the delegate.
 */
package ai.grazie.code.indexing.index.local

import ai.grazie.code.indexing.model.client.EmbeddingsClient
import ai.grazie.code.indexing.model.embedding.Embeddings
import ai.grazie.code.indexing.model.embedding.EmbeddingsTokensData
import ai.grazie.model.cloud.exceptions.HTTPStatusException
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.sequences.sequence

internal class ConcurrentBatchedEmbeddingsClient(
    private val delegate: EmbeddingsClient,
    private val computeBatchSize: Int,
    private val maxInputTokens: Int,
    private val charToTokenRatio: Double = 3.0,
    concurrencyLimit: Int? = null
) : EmbeddingsClient {

    /**
     * With a limit, at most that many batch requests run at once; without one, the shared IO pool
     * decides.
     */
    private val computeContext = when (concurrencyLimit) {
        null -> Dispatchers.IO
        else -> Dispatchers.IO.limitedParallelism(concurrencyLimit)
    }

    init {
        // The ratio must exceed 1 so English estimates come out below the raw character count.
        require(charToTokenRatio > 1) { "charToTokenRatio must be > 1, got $charToTokenRatio" }
    }

    override suspend fun compute(input: List<String>, dimensions: Int): Embeddings {
        val batchSequence = input.splitByLimits(computeBatchSize, maxInputTokens, charToTokenRatio)
        return withContext(computeContext) {
            // toList starts every async before any wait, and awaitAll keeps batch order, so
            // embeddings line up with the input texts.
            batchSequence
                .map { batch -> async { batchCompute(batch, dimensions) } }
                .toList()
                .awaitAll()
                .flatten()
        }
    }

    override suspend fun retrieve(input: List<String>, dimensions: Int): Embeddings =
        delegate.retrieve(input, dimensions)

    suspend fun batchCompute(batch: List<String>, dimensions: Int): Embeddings =
        try {
            delegate.compute(batch, dimensions)
        } catch (e: HTTPStatusException.ContentTooLarge) {
            logger.warn { "ContentTooLarge exception for batch of ${batch.size} texts: ${e.description}" }
            // Per-text retries run one after another; a single text that is still too large
            // propagates the exception.
            batch.map { delegate.compute(listOf(it), dimensions) }.flatten()
        }

    /**
     * Concatenates embeddings in list order and sums the input token counts of every part.
     */
    private fun List<Embeddings>.flatten(): Embeddings {
        var inputTokens = 0
        val embeddings = flatMap { item ->
            inputTokens += item.tokens.inputTokens
            item.embeddings
        }
        return Embeddings(embeddings, EmbeddingsTokensData(inputTokens))
    }

    companion object {
        private val logger = KotlinLogging.logger { }

        /**
         * For non English text we don't have a good approximation of the token count of a given text, so in this case
         * the character count is used instead.
         */
        private fun canEstimateTokenCount(text: String) =
            !text.contains(NON_ENGLISH_TEXT_REGEX)
                    && !text.contains("\\u0") // Bad unicode escape character


        // A very rough estimate of how many tokens a given character representation corresponds to.
        //   The *real* ratio varies a lot with the input text and the models, so default is just a safe guess
        //   to produce a total even smaller than a vanilla characters count. Useful for safer, but more optimal batches.
        internal fun String.estimateTokenCount(charToTokenRatio: Double): Int =
            if (!canEstimateTokenCount(this)) this.length
            else ceil(this.length / charToTokenRatio).toInt()

        /**
         * With ratio 3 and 100 tokens, English text keeps 300 characters, which re-estimates to
         * exactly 100; other text keeps 100 characters.
         */
        internal fun String.trimToMaxTokens(maxTokens: Int, charToTokenRatio: Double): String =
            if (!canEstimateTokenCount(this)) {
                this.take(maxTokens)
            } else {
                this.take(floor(maxTokens * charToTokenRatio).toInt())
            }


        private fun List<String>.splitByLimits(
            batchSize: Int,
            maxInputTokens: Int,
            charToTokenRatio: Double
        ): Sequence<List<String>> = sequence {
            var currentList = ArrayList<String>()
            var currentTokens = 0

            for (text in this@splitByLimits) {
                val estimatedTokens = text.estimateTokenCount(charToTokenRatio)
                // A 450-character English text at ratio 3 estimates 150 tokens; over a limit of
                // 100 it is cut to 300 characters, estimated at 100.
                val (truncatedText, finalTokens) = if (estimatedTokens > maxInputTokens) {
                    text.trimToMaxTokens(maxInputTokens, charToTokenRatio).let { truncated ->
                        truncated to truncated.estimateTokenCount(charToTokenRatio)
                    }
                } else text to estimatedTokens

                // Because trimming makes each text fit the budget alone, closing the batch here
                // keeps each batch's estimated total within maxInputTokens.
                if (currentList.size >= batchSize || currentTokens + finalTokens > maxInputTokens) {
                    yield(currentList)
                    currentList = ArrayList()
                    currentTokens = 0
                }

                currentList.add(truncatedText)
                currentTokens += finalTokens
            }

            // An empty input yields no batches, so compute returns no embeddings and zero tokens.
            if (currentList.isNotEmpty()) {
                yield(currentList)
            }
        }

        /**
         * Matches any character other than ASCII letters, digits, whitespace or punctuation.
         */
        private val NON_ENGLISH_TEXT_REGEX = Regex("[^a-zA-Z0-9\\s\\p{P}]")
    }
}
