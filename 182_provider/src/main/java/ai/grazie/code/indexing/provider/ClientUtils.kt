/*
 * Wraps a suspending LLM call in HTTP backoff retries. Only failures that the private predicate
 * classes as transient are retried, and every other failure propagates to the caller.
 */
package ai.grazie.code.indexing.provider

import ai.grazie.client.common.retry.ClientRetryStrategy
import ai.grazie.client.common.retry.withHttpBackoff
import ai.grazie.model.cloud.exceptions.HTTPStatusException
import ai.grazie.model.cloud.sse.continuous.ContinuousSSEException
import io.ktor.client.network.sockets.ConnectTimeoutException
import java.io.IOException

/**
 * The receiver is never used in the body and only scopes the extension. retryCount becomes the
 * backoff's maxRetries, and call runs once per attempt.
 */
suspend fun <Client, T> Client.llmCallWithRetry(
    retryCount: Int,
    retryStrategy: ClientRetryStrategy,
    retryOnTooManyRequests: Boolean = true,
    call: suspend () -> T,
): T {
    return withHttpBackoff(
        options = retryStrategy,
        maxRetries = retryCount,
        shouldRetry = { isRetryableError(retryOnTooManyRequests, it) },
        basicCall = { call() },
    )
}

/**
 * Retries HTTP server errors and, when the flag is set, too-many-requests responses that are not
 * server errors. It also retries connect timeouts, any IOException, and premature-end or error SSE
 * failures. Other HTTP statuses do not match and are not retried.
 */
private fun isRetryableError(retryOnTooManyRequests: Boolean, exception: Throwable): Boolean =
    (exception is HTTPStatusException && (exception.isServerError || retryOnTooManyRequests && exception is HTTPStatusException.TooManyRequests)) ||
            exception is ConnectTimeoutException || exception is IOException ||
            exception is ContinuousSSEException.PrematureEnd ||
            exception is ContinuousSSEException.Error
