/*
 * Retries a suspending producer until it returns a non-null value, logging each miss.
 */
package ai.grazie.code.indexing.advsearch

import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging

private val logger: KLogger = KotlinLogging.logger("advsearch.Utils")

suspend fun <T> retryOnNull(maxAttempts: Int = 3, block: suspend () -> T?): T? {
    // With the default of 3, block runs at most three times, logged as attempts 0 to 2; zero or
    // less returns null without calling it.
    for (t in 0 until maxAttempts) {
        val result = block()
        if (result != null) {
            return result
        }

        logger.info { "Failed to get result, attempt [${t}]." }
    }

    logger.info { "Failed to get result after $maxAttempts attempts; fallback to null." }
    return null
}
