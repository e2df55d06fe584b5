package ai.grazie.code.indexing.index.llm

import ai.grazie.code.indexing.provider.LLMExecutor
import io.github.oshai.kotlinlogging.KotlinLogging
import java.security.MessageDigest

interface CachingLLMExecutor {
    /**
     * Real class doing requests to LLM.
     */
    val llm: LLMExecutor

    /**
     * Total requests count.
     */
    val requestsCount: Long

    /**
     * Size of the cache of requests to llm.
     */
    val cacheSize: Long

    /**
     * Number of requests served from the cache.
     */
    val cacheHitsCount: Long

    /**
     * Share of requests served from the cache, 0 when there were no requests.
     */
    val cacheHitRatio: Double
        get() {
            // Without this guard, 0 / 0 would log NaN instead of 0.
            if (requestsCount == 0L) return 0.0
            // For example, 30 hits out of 120 requests gives 0.25.
            return cacheHitsCount.toDouble() / requestsCount
        }

    /**
     * SHA-256 hex digest of the prompt, so the cache keeps hashes instead of full prompt texts.
     */
    fun CachingLLMExecutor.promptHash(prompt: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(prompt.toByteArray())
            .joinToString("") { "%02x".format(it) }

    /**
     * Logs this layer first, then the wrapped llm if it is also a CachingLLMExecutor, so stacked
     * caches report from outermost to innermost.
     */
    fun logCacheStats() {
        logger.info { "Total requests to ${this::class.simpleName}: $requestsCount. Cache hits: $cacheHitsCount (ratio $cacheHitRatio)." }
        logger.info { "Unique requests (cache size) $cacheSize" }
        (llm as? CachingLLMExecutor)?.logCacheStats()
    }

    companion object {
        private val logger = KotlinLogging.logger { }
    }
}
