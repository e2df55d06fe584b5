/*
 * Stand-in for the AI platform client library's retry helper (outside code that cannot be had).
 */
package ai.grazie.client.common.retry

import kotlinx.coroutines.delay

/**
 * Runs [block] on this client, again after a doubling pause while it fails with an error that
 * [retriableExceptionChecker] accepts, [maxAttempts] times at most.
 */
public suspend fun <C, T> C.withHttpBackoff(
    maxAttempts: Int = 3,
    retriableExceptionChecker: (Throwable) -> Boolean = { true },
    block: suspend C.() -> T,
): T {
    var attempt = 1
    while (true) {
        try {
            return block()
        } catch (e: Exception) {
            if (attempt >= maxAttempts || !retriableExceptionChecker(e)) throw e
            delay(100L shl attempt++)
        }
    }
}
