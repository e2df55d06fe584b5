/*
 * Turns a list of texts into embedding vectors. The texts are grouped into batches bounded by an
 * estimated token count and by a per-task batch size. Each batch goes concurrently to the backend
 * chosen by the model's source, and each vector is then converted to the requested precision and
 * optionally normalized. Batches are awaited in launch order and flattened, so the results line up
 * with the batches built from the input. A backend error saying the content is too large is
 * retried by halving the batch or shortening a lone text, and some other HTTP errors are rethrown
 * as different status types.
 */
package ai.grazie.code.indexing.provider

import ai.grazie.code.indexing.model.VectorPrecision
import ai.grazie.code.indexing.types.BitTextEmbedding
import ai.grazie.code.indexing.types.HalfFloat
import ai.grazie.code.indexing.types.HalfFloatTextEmbedding
import ai.grazie.code.indexing.types.Int8TextEmbeddings
import ai.grazie.emb.DoubleTextEmbedding
import ai.grazie.emb.TextEmbedding
import ai.grazie.model.cloud.exceptions.HTTPStatusException
import ai.grazie.model.llm.parameters.LLMParameters
import ai.grazie.model.llm.profile.LLMProfileID
import ai.grazie.utils.attributes.Attributes
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlin.math.sqrt

class GrazieLLMEmbeddingProvider(
    private val infrastructureClients: InfrastructureClients,
    modelId: String,
    internal val indexingStats: IndexingStats?,
    private val googleDirectClientFactory: () -> EmbeddingProvider,
    private val ollamaClientFactory: () -> EmbeddingProvider,
) : EmbeddingProvider {

    /**
     * The factory runs only on first access, so the direct Google client is built only once a
     * Google-sourced model sends a request.
     */
    private val googleDirectClient: EmbeddingProvider by lazy { googleDirectClientFactory() }
    private val ollamaClient: EmbeddingProvider by lazy { ollamaClientFactory() }

    internal val model: EmbeddingModel = EmbeddingModel.fromId(modelId)

    /**
     * Null when the model sets no concurrency limit, in which case batches are not throttled.
     */
    private val semaphore: Semaphore? = model.concurrentRequests?.let { Semaphore(it) }

    override suspend fun embed(
        texts: List<String>,
        dimension: Int,
        precision: VectorPrecision,
        task: EmbeddingTask,
        shouldNormalize: Boolean,
    ): List<TextEmbedding> {
        indexingStats?.chunksSample(texts)
        val batchSize = when (task) {
            EmbeddingTask.Retrieve -> model.retrieveBatchSize
            EmbeddingTask.Compute -> model.computeBatchSize
        }
        // Texts longer than the model's token limit are truncated here, before any request is
        // made.
        val preparedBatches = splitListByLengthAndSize(texts, model.maxInputTokens, batchSize)
        return coroutineScope {
            preparedBatches.map { batch ->
                async {
                    // Each batch runs in its own coroutine, so a failure in any batch cancels the
                    // others and propagates out of coroutineScope.
                    requestWrapper {
                        executeEmbeddingRequest(batch, task, dimension)
                            .map { embedding ->
                                when (precision) {
                                    VectorPrecision.Half -> quantizeToHalf(embedding)
                                    VectorPrecision.Bit -> quantizeToBit(embedding)
                                    VectorPrecision.Int8 -> quantizeToInt8(embedding)
                                    VectorPrecision.Single -> embedding
                                }
                            }
                            .map { embedding ->
                                if (shouldNormalize && !model.normalized) {
                                    normalize(embedding)
                                } else {
                                    embedding
                                }
                            }
                    }
                }
            }.awaitAll().flatten()
        }
    }

    /**
     * Divides each component by the Euclidean norm, so [3.0, 4.0] has norm 5 and becomes [0.6,
     * 0.8]. Bit vectors are returned unchanged because they carry only signs.
     */
    internal fun normalize(embedding: TextEmbedding): TextEmbedding =
        when (embedding) {
            is DoubleTextEmbedding -> {
                val norm = embedding.values.fold(0.0) { acc, it -> acc + it * it }.let { sqrt(it) }
                DoubleTextEmbedding(embedding.values.map { it / norm }.toDoubleArray(), precomputedNorm = true)
            }

            is HalfFloatTextEmbedding -> {
                // The sum of squares is accumulated in double precision, but each half-float is
                // divided in float and rounded back to half.
                val norm = embedding.values.fold(0.0) { acc, it -> acc + it.float().toDouble() * it.float() }.let { sqrt(it) }
                HalfFloatTextEmbedding(embedding.values.map { HalfFloat.fromFloat(it.float() / norm.toFloat()) }.toTypedArray())
            }

            is BitTextEmbedding -> embedding
            else -> error("Unknown embedding type: $embedding")
        }


    /**
     * Each double is narrowed to float and then to half precision, so low-order bits are lost
     * before any normalization.
     */
    internal fun quantizeToHalf(embedding: DoubleTextEmbedding): HalfFloatTextEmbedding {
        return HalfFloatTextEmbedding(
            embedding.values.map { HalfFloat.fromFloat(it.toFloat()) }.toTypedArray(),
            alreadyNormalized = false
        )
    }

    /**
     * Keeps only the sign of each component, with zero counted as positive: [-0.2, 0.0, 0.5]
     * becomes [false, true, true].
     */
    internal fun quantizeToBit(embedding: DoubleTextEmbedding): BitTextEmbedding {
        return BitTextEmbedding(embedding.values.map { it >= 0 }.toBooleanArray())
    }

    internal fun quantizeToInt8(embedding: DoubleTextEmbedding): Int8TextEmbeddings {
        return Int8TextEmbeddings(embedding.values)
    }

    internal suspend fun executeEmbeddingRequest(
        texts: List<String>,
        task: EmbeddingTask,
        dimension: Int,
    ): List<DoubleTextEmbedding> {
        // An empty batch returns at once without a network call.
        if (texts.isEmpty()) {
            return emptyList()
        }
        val parameters = Attributes().put(LLMParameters.dimension, Attributes.Value.Long(dimension.toLong()))
        return try {
            embed(texts, task, dimension, parameters)
        } catch (e: HTTPStatusException.ContentTooLarge) {
            logger.warn(e) { "Content is too large for ${model.id} (~${texts.sumOf { it.length }}, tokens=~${texts.sumOf { countTokensMax(it) }}), please adjust token limit for it or token estimation function" }
            // Retry with a shortened single text or with the batch split in halves
            if (texts.size == 1) {
                // Keeps two thirds of the text: a 900-character text is retried with 600
                // characters, and this recurses until the backend accepts it or fails differently.
                val truncated = texts.map { it.take(it.length * 2 / 3) }
                executeEmbeddingRequest(truncated, task, dimension)
            } else {
                // Halves are requested one after the other, not in parallel. For 5 texts the split
                // is 2 and 3, and concatenation keeps their original order.
                val midIndex = texts.size / 2
                val firstHalf = executeEmbeddingRequest(texts.subList(0, midIndex), task, dimension)
                val secondHalf = executeEmbeddingRequest(texts.subList(midIndex, texts.size), task, dimension)
                firstHalf + secondHalf
            }
        } catch (e: HTTPStatusException.AccessProhibited) {
            // The original exception is kept as the cause, and its headers are carried over.
            throw HTTPStatusException.InternalServerError(cause = e, headers = e.headers)
        } catch (e: HTTPStatusException) {
            // This general clause comes after the more specific ones, so it sees only the
            // remaining statuses. A rate-limit text in the message or description becomes
            // TooManyRequests, and anything else is rethrown unchanged.
            if ((e.message?.contains(INFERENCE_RATE_LIMIT_MESSAGE) == true) || (e.description?.contains(INFERENCE_RATE_LIMIT_MESSAGE) == true)) {
                throw HTTPStatusException.TooManyRequests(cause = e, headers = e.headers)
            } else {
                throw e
            }
        }
    }

    /**
     * Dispatches on the model source. Delegating providers are always asked for Single precision,
     * so their results can be cast to DoubleTextEmbedding. The required client is asserted
     * non-null for the source that uses it.
     */
    private suspend fun embed(
        texts: List<String>,
        task: EmbeddingTask,
        dimension: Int,
        parameters: Attributes,
    ): List<DoubleTextEmbedding> {
        return when (model.source) {
            EmbeddingModelSource.GrazieLlm -> {
                infrastructureClients.llmEmbeddingClient!!.embedV2(texts, LLMProfileID(model.id), parameters)
            }

            EmbeddingModelSource.EmbarkLlm -> {
                // A dimension above the model's maximum throws IllegalArgumentException before any
                // request is sent.
                require(dimension <= model.maxDimensions) { dimensionErrorMessage(dimension, model) }
                infrastructureClients.embarkEmbeddingProvider!!.embed(
                    texts,
                    dimension,
                    VectorPrecision.Single,
                    task
                ).map { it as DoubleTextEmbedding }
            }

            EmbeddingModelSource.Google -> googleDirectClient.embed(
                texts,
                dimension,
                VectorPrecision.Single,
                task
            ).map { it as DoubleTextEmbedding }

            // The two mock models differ only in the number passed to mockEmbeddings.
            EmbeddingModelSource.Mock -> when (model) {
                EmbeddingModel.Mock -> mockEmbeddings(texts, dimension, 30L)
                EmbeddingModel.MockSlow -> mockEmbeddings(texts, dimension, 300L)
                else -> error("${model.id} not supported")
            }

            else -> error("${model.source} is not supported")
        }
    }

    private suspend fun limitConcurrencyIfNeeded(request: suspend () -> List<TextEmbedding>): List<TextEmbedding> {
        // With a semaphore, at most concurrentRequests batches run at once, and the rest suspend
        // until a permit is released.
        return semaphore?.withPermit { request() } ?: request()
    }

    private suspend fun requestWrapper(request: suspend () -> List<TextEmbedding>): List<TextEmbedding> {
        // The permit is acquired first, so fetchVector wraps only the request itself, which starts
        // after the permit is held.
        return limitConcurrencyIfNeeded { indexingStats?.fetchVector { request() } ?: request() }
    }

    companion object {
        const val ENGLISH_TOKEN_APPROX_RATIO = 3
        private const val INFERENCE_RATE_LIMIT_MESSAGE = "Your request rate has increased suddenly, overloading the model"

        /**
         * Matches any character that is not an ASCII letter, digit, whitespace or punctuation.
         */
        private val nonEnglishRegex = Regex("""[^a-zA-Z0-9\s\p{P}]""")
        private val logger = KotlinLogging.logger { }

        private fun dimensionErrorMessage(dimension: Int, model: EmbeddingModel) =
            "Requested embedding dimension ($dimension) is greater than maximum allowed (${model.maxDimensions}) for ${model.id}"

        /**
         * Estimates tokens pessimistically. Text with any non-English character, or containing a
         * literal backslash-u-0 sequence, counts one token per character. Otherwise three
         * characters count as one token, so a plain 300-character string counts 100 and the same
         * string with one Cyrillic letter counts 300.
         */
        fun countTokensMax(str: String): Int =
            if (str.contains(nonEnglishRegex) || str.contains("\\u0")) {
                str.length
            } else {
                str.length / ENGLISH_TOKEN_APPROX_RATIO
            }

        /**
         * The inverse of countTokensMax. A limit of 100 keeps 300 characters of plain English but
         * only 100 characters otherwise, so the result's estimate never exceeds the limit.
         */
        private fun substringMax(str: String, limit: Int): String =
            if (str.contains(nonEnglishRegex) || str.contains("\\u0")) {
                str.take(limit)
            } else {
                str.take(limit * ENGLISH_TOKEN_APPROX_RATIO)
            }

        /**
         * Uses the compute batch size, whatever the task.
         */
        internal fun splitListByLengthAndSize(inputList: List<String>, model: EmbeddingModel): List<List<String>> =
            splitListByLengthAndSize(inputList, model.maxInputTokens, model.computeBatchSize)

        /**
         * Greedy batching. The current batch is closed when it already holds batchSize texts or
         * when adding the next text would push its estimate past maxInputTokens. With a limit of
         * 100 and estimates 60, 50 and 30, the result is [60] and [50, 30]. Truncation keeps every
         * text within the limit, so with a positive batchSize the first text never closes an empty
         * batch.
         */
        internal fun splitListByLengthAndSize(inputList: List<String>,
                                              maxInputTokens: Int,
                                              batchSize: Int): List<List<String>> {
            val resultList: MutableList<List<String>> = mutableListOf()
            var currentList: MutableList<String> = mutableListOf()
            var currentTokens = 0

            for (str in inputList) {
                val tokens = countTokensMax(str)
                val textToIndex = if (tokens > maxInputTokens) {
                    substringMax(str, maxInputTokens)
                } else str

                val dynamicMaxTokens = countTokensMax(textToIndex)

                if (currentList.size >= batchSize || currentTokens + dynamicMaxTokens > maxInputTokens) {
                    resultList.add(currentList.toList())
                    currentList = mutableListOf()
                    currentTokens = 0
                }

                currentList.add(textToIndex)
                currentTokens += dynamicMaxTokens
            }

            // The last partial batch is added here, and an empty input yields an empty list.
            if (currentList.isNotEmpty()) {
                resultList.add(currentList)
            }

            return resultList
        }
    }
}
