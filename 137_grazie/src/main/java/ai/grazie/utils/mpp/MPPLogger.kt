package ai.grazie.utils.mpp

import org.slf4j.Logger
import kotlin.time.TimeSource

/**
 * Logger whose messages are built lazily: a message lambda runs only when its level is enabled.
 */
class MPPLogger(private val logger: Logger) {
    fun debug(e: Throwable? = null, message: () -> String) {
        if (logger.isDebugEnabled) logger.debug(message(), e)
    }

    fun info(e: Throwable? = null, message: () -> String) {
        if (logger.isInfoEnabled) logger.info(message(), e)
    }

    fun warning(e: Throwable? = null, message: () -> String) {
        if (logger.isWarnEnabled) logger.warn(message(), e)
    }

    fun warning(message: () -> String, e: Throwable? = null) = warning(e, message)

    fun error(e: Throwable? = null, message: () -> String) {
        if (logger.isErrorEnabled) logger.error(message(), e)
    }

    fun error(message: () -> String, e: Throwable? = null) = error(e, message)

    /**
     * Runs [block] and logs at info level how long it took, also when it fails.
     */
    suspend fun <T> withTimer(lazyMessage: () -> String, block: suspend () -> T): T {
        val start = TimeSource.Monotonic.markNow()
        try {
            return block()
        } finally {
            info { "${lazyMessage()} took ${start.elapsedNow().inWholeMilliseconds} ms" }
        }
    }
}
