/*
 * Wraps another LLM executor with a remote HTTP cache. answer builds a key, asks the cache server
 * for it, and on a miss calls the wrapped executor and posts the result back. Both HTTP helpers
 * share counters for requests sent, hits and the cache size the server reports. Cache errors are
 * logged and treated as misses, so the wrapped executor still answers.
 */
package ai.grazie.code.indexing.index.llm

import ai.grazie.client.common.model.HTTPResponse
import ai.grazie.client.common.model.RequestOptions
import ai.grazie.client.ktor.GrazieKtorHTTPClient
import ai.grazie.code.indexing.provider.LLMExecutor
import ai.grazie.model.cloud.HeaderCollection
import ai.grazie.model.cloud.exceptions.HTTPStatusException
import ai.grazie.model.cloud.of
import ai.grazie.utils.json.JSON
import io.github.oshai.kotlinlogging.KotlinLogging
import java.util.concurrent.atomic.AtomicLong

class RemoteCacheLLMExecutor(
    override val llm: LLMExecutor,
    private val additionalKey: String? = null,
) : LLMExecutor, CachingLLMExecutor {

    private val server = System.getenv().getOrDefault("REMOTE_CACHE_URL", "https://llm-cache.example/")

    private val json: JSON = JSON.Default
    private val ktorClient = GrazieKtorHTTPClient.Client.withOneMinuteTimeout

    /**
     * Construction throws IllegalStateException if SPACE_TOKEN is unset, because error throws it.
     */
    private val spaceToken = System.getenv().getOrElse("SPACE_TOKEN") {
        error("env.SPACE_TOKEN for now is required for remote cache")
    }
    private val requestOptions = RequestOptions(HeaderCollection.of("Space-Token" to listOf(spaceToken)))

    /**
     * These are atomic, so concurrent calls can update them without locks.
     */
    private val counters = object {
        val requestsCount = AtomicLong(0)
        val cacheSize = AtomicLong(0)
        val cacheHitsCount = AtomicLong(0)
    }

    override val requestsCount: Long get() = counters.requestsCount.get()

    override val cacheSize: Long get() = counters.cacheSize.get()

    override val cacheHitsCount: Long get() = counters.cacheHitsCount.get()

    override suspend fun answer(prompt: String, promptLabel: String, overrideModelId: String?, length: Long?): String? {
        // Cache key: optional additional key, optional model id and the prompt hash
        val promptCacheKey = listOfNotNull(additionalKey, overrideModelId, promptHash(prompt)).joinToString("_")
        // On a hit, the method returns at once and skips both the wrapped executor and the store
        // call.
        checkInCache(cacheKey = promptCacheKey)?.let { return it }

        val llmResponseText = llm.answer(prompt, promptLabel, overrideModelId, length)

        // The answer is stored even when it is null. cacheSize changes only when the server
        // reports a size.
        storeInCache(cacheKey = promptCacheKey, llmLabel = promptLabel, llmResponse = llmResponseText)
            ?.let { counters.cacheSize.set(it) }
        return llmResponseText
    }

    private suspend fun checkInCache(cacheKey: String): String? {
        val request = GetLLMRequest.Request(cacheKey)
        return try {
            val response: HTTPResponse = ktorClient.send(
                url = "${server}/${GetLLMRequest.path}",
                requestBody = json.string(GetLLMRequest.Request.serializer(), request)
                    .toByteArray(),
                requestOptions = requestOptions,
            )
            // The hit counter rises only after parsing succeeds. A parse failure falls into the
            // Throwable branch instead.
            json.parse(GetLLMRequest.Response.serializer(), response.content!!)
                .response.also { counters.cacheHitsCount.incrementAndGet() }
        } catch (e: HTTPStatusException.NotFound) {
            // NotFound is an ordinary miss, so it is not logged.
            null
        } catch (e: Throwable) {
            logger.error(e) { "Error while fetching from cache" }
            null
        } finally {
            // Every cache call counts here, whether it hits, misses or fails. One miss therefore
            // counts two requests: the lookup and the store.
            counters.requestsCount.incrementAndGet()
        }
    }

    private suspend fun storeInCache(cacheKey: String, llmLabel: String?, llmResponse: String?): Long? =
        try {
            val response = ktorClient.send(
                url = "${server}/${StoreLLMRequest.path}",
                requestBody = json.string(
                    StoreLLMRequest.Request.serializer(),
                    StoreLLMRequest.Request(cacheKey, llmLabel, llmResponse)
                ).toByteArray(),
                requestOptions = requestOptions
            )
            json.parse(StoreLLMRequest.Response.serializer(), response.content!!).cacheSize
        } catch (e: Throwable) {
            logger.error(e) { "Error while storing to cache $cacheKey to $server/${StoreLLMRequest.path}" }
            // On failure, null leaves cacheSize as it was in answer.
            null
        } finally {
            counters.requestsCount.incrementAndGet()
        }

    companion object {
        private val logger = KotlinLogging.logger { }
    }
}
