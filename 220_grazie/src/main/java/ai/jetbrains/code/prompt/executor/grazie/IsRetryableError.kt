/*
 * Decides whether a failure is worth retrying: too-many-requests HTTP errors and any I/O error.
 */
package ai.jetbrains.code.prompt.executor.grazie

import ai.grazie.model.cloud.exceptions.HTTPStatusException
import java.io.IOException

/**
 * Implements the function type, so it can be passed wherever a (Throwable) -> Boolean is expected.
 */
internal object IsRetryableError : (Throwable) -> Boolean {
    override fun invoke(error: Throwable): Boolean {
        return error is HTTPStatusException.TooManyRequests || error is IOException
    }
}
