/*
 * Turns failures from Ktor calls and coroutines into log entries and HTTP error responses. Once
 * installed through setup, the CallFailed hook rethrows each failure inside the call's labels MDC
 * scope and picks a branch by exception type. Known client-side failures go through
 * handleWithLogging, which logs one line and responds with a status taken from the exception.
 * Anything unmatched goes to handleException, the same routine coroutines use, and then gets a
 * generic 500 response.
 */
package ai.grazie.cloud.exceptions

import ai.grazie.cloud.labels.labelsStorage
import ai.grazie.cloud.labels.withLabelsInMDC
import ai.grazie.model.cloud.HeaderCollection
import ai.grazie.model.cloud.exceptions.BackoffException
import ai.grazie.model.cloud.exceptions.HTTPStatusException
import ai.grazie.model.cloud.exceptions.JsonBodyException
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.PluginInstance
import io.ktor.server.application.createApplicationPlugin
import io.ktor.server.application.hooks.CallFailed
import io.ktor.server.application.install
import io.ktor.server.plugins.BadRequestException
import io.ktor.server.plugins.NotFoundException
import io.ktor.server.plugins.UnsupportedMediaTypeException
import io.ktor.util.cio.ChannelWriteException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.channels.ClosedReceiveChannelException
import org.slf4j.LoggerFactory
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeoutException
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext

/**
 * Being both a context element keyed by CoroutineExceptionHandler and the handler itself, this
 * object can be added straight into a coroutine context.
 */
object GlobalCoroutineExceptionHandler : AbstractCoroutineContextElement(CoroutineExceptionHandler),
    CoroutineExceptionHandler {

    private val logger = LoggerFactory.getLogger(GlobalCoroutineExceptionHandler::class.java)

    private val plugin = createApplicationPlugin(
        "ExceptionHandlerPlugin"
    ) {
        on(CallFailed) { call: ApplicationCall, cause: Throwable ->
            call.labelsStorage.withLabelsInMDC {
                // Rethrow so the failure can be dispatched by its type
                try {
                    // The catch clauses are tried in order, so TooManyRequests has to stay above
                    // the general HTTPStatusException or it would lose its header copying.
                    throw cause
                } catch (exception: ClosedReceiveChannelException) {
                    // KTOR-5016
                    logger.warn("Closed receive exception is suppressed due to KTOR-5016", exception)
                } catch (exception: ChannelWriteException) {
                    // KTOR-5277
                    logger.warn("Closed channel exception is suppressed due to KTOR-5277", cause)
                } catch (exception: HTTPStatusException.TooManyRequests) {
                    // The retry headers are appended before respondError, because headers cannot
                    // be added once the response has been sent.
                    copyTo(
                        exception.headers,
                        call,
                        listOf("Retry-After", "Retry-After-Ms")
                    )
                    call.respondError(exception)
                } catch (exception: HTTPStatusException) {
                    handleWithLogging(call, exception) {
                        // Server-side statuses are logged as errors, and all other statuses at
                        // info level.
                        if (exception.isServerError) {
                            logger.error(it, exception)
                        } else {
                            logger.info(it, exception)
                        }
                    }
                } catch (exception: JsonBodyException) {
                    call.respondError(exception)
                } catch (cancellationException: CancellationException) {
                    // Cancellation is rethrown rather than answered, so a cancelled call does not
                    // turn into a 500 response.
                    throw cancellationException
                } catch (exception: BadRequestException) {
                    handleWithLogging(call, exception)
                } catch (exception: NotFoundException) {
                    handleWithLogging(call, exception)
                } catch (exception: UnsupportedMediaTypeException) {
                    handleWithLogging(call, exception)
                } catch (exception: TimeoutException) {
                    handleWithLogging(call, exception)
                } catch (exception: BackoffException) {
                    // The response status and message come from the wrapped cause, while the log
                    // line records the wrapper at warn level.
                    handleWithLogging(call, exception.cause) { logger.warn(it, exception) }
                } catch (exception: Throwable) {
                    // The coroutine context of the running hook is passed, so the log line names
                    // that coroutine.
                    handleException(coroutineContext, exception)
                    call.respondError(HttpStatusCode.InternalServerError, "Internal server error")
                }
            }
        }
    }

    override fun handleException(context: CoroutineContext, exception: Throwable) {
        // Without a CoroutineName element, the whole context's string form identifies the
        // coroutine in the log.
        val coroutineName = context[CoroutineName] ?: context.toString()
        val errorMessage =
            "[Coroutine $coroutineName]: ${exception.javaClass.name}: ${exception.message}"
        when (exception) {
            is SSERespondWarningException -> logger.warn(errorMessage, exception)
            else -> logger.error(errorMessage, exception)
        }

        // An extra entry is logged with the frames reversed, so the outermost frames of a deep
        // recursion come first.
        if (exception is StackOverflowError) {
            Exception("Reversed stack trace").apply {
                stackTrace = exception.stackTrace.reversedArray()
                logger.error("[Coroutine $coroutineName]: $message", this)
            }
        }
    }

    /**
     * By default the message is logged at info level, and callers pass their own logEvent to
     * change the level.
     */
    private suspend fun handleWithLogging(
        call: ApplicationCall,
        exception: Throwable,
        logEvent: (String) -> Unit = { logger.info(it, exception) }
    ) {
        val coroutineName = coroutineContext[CoroutineName] ?: coroutineContext.toString()
        val code = exception.exceptionStatusCode
        logEvent(
            "[Coroutine $coroutineName]: ${exception.message}"
        )
        // A null message falls back to the status description, so the client always gets some
        // text.
        call.respondError(code, exception.message ?: code.description)
    }

    /**
     * Must be called on the application for the CallFailed hook to take effect.
     */
    fun setup(application: Application): PluginInstance = application.install(plugin)

    /**
     * Keys that are missing from the source are skipped, and each value of a repeated header is
     * appended separately.
     */
    private fun copyTo(from: HeaderCollection, to: ApplicationCall, keys: List<String>) {
        keys.forEach { key ->
            from[key]?.forEach { value -> to.response.headers.append(key, value) }
        }
    }
}
