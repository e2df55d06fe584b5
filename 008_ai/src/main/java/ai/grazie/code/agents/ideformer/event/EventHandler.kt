/*
 * Sends agent events to caller-supplied suspend callbacks: results, tool calls and thrown errors.
 * Callers build an instance through the invoke-with-builder form and register error handlers by
 * exception class. build() fixes the handlers, and handleException picks a class-specific handler
 * or else the fallback.
 */
package ai.grazie.code.agents.ideformer.event

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import java.util.Collections
import kotlin.reflect.KClass

class EventHandler(
    private val resultHandler: suspend (Any) -> Unit,

    private val toolCallListener: suspend (
        toolName: String,
        toolParams: JsonElement,
        stage: String
    ) -> Unit,

    private val errorHandlers: Map<KClass<*>, suspend (Throwable) -> Unit>,
    private val fallbackErrorHandler: suspend (Throwable) -> Unit
) {
    class Builder internal constructor() {
        val errorHandlers: MutableMap<KClass<*>, suspend (Throwable) -> Unit> =
            linkedMapOf()

        /**
         * The default rethrows, so an error with no registered handler for its class propagates
         * out of handleException.
         */
        var fallbackErrorHandler: suspend (Throwable) -> Unit = { throw it }
        var resultHandler: suspend (Any) -> Unit = {}
        var toolCallListener: suspend (String, JsonElement, String) -> Unit = { _, _, _ -> }

        inline fun <reified E : Throwable> onException(noinline handler: suspend (Throwable) -> Unit) {
            // Registering the same exception type again replaces the earlier handler.
            errorHandlers[E::class] = handler
        }

        fun unhandledException(handler: suspend (Throwable) -> Unit) {
            fallbackErrorHandler = handler
        }

        fun onResultReceived(handler: suspend (Any) -> Unit) {
            resultHandler = handler
        }

        fun onToolCalled(listener: suspend (toolName: String, toolParams: JsonElement, stage: String) -> Unit) {
            toolCallListener = listener
        }

        /**
         * unmodifiableMap wraps the builder's map rather than copying it, so later changes to
         * errorHandlers through this Builder still show through.
         */
        fun build(): EventHandler = EventHandler(
            resultHandler,
            toolCallListener,
            Collections.unmodifiableMap(errorHandlers),
            fallbackErrorHandler
        )
    }

    companion object {
        operator fun invoke(init: Builder.() -> Unit): EventHandler = Builder().apply(init).build()
    }

    /**
     * The String result reaches resultHandler typed as Any.
     */
    suspend fun handleResult(result: String) = resultHandler(result)

    suspend fun notifyToolCalled(
        name: String,
        args: JsonObject,
        stage: String
    ) = toolCallListener(name, args, stage)

    suspend fun handleException(thr: Throwable) = getHandler(thr).invoke(thr)

    // Handlers are looked up by the exact runtime class of the error
    private fun getHandler(error: Throwable): suspend (Throwable) -> Unit {
        // For example, with only IOException registered, a FileNotFoundException goes to
        // fallbackErrorHandler.
        return errorHandlers[error::class] ?: fallbackErrorHandler
    }
}
