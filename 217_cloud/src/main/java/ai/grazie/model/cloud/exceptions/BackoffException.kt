package ai.grazie.model.cloud.exceptions

/**
 * A call that failed with [cause] after its retries with backoff ran out.
 */
class BackoffException(override val cause: Throwable) : Exception(cause.message, cause)
