/*
 * Declares a tracing contract that runs suspend blocks inside named spans and attaches numeric or
 * text attributes to the current span.
 */
package ai.grazie.code.indexing.types.telemetry

import kotlinx.coroutines.CoroutineScope

interface TelemetryTracer {
    /**
     * The return type is T?, so callers must handle null even when the block itself returns a
     * non-null value.
     */
    suspend fun <T> withSpan(name: String, block: suspend () -> T): T?
    suspend fun <T> spannedScope(name: String, block: suspend CoroutineScope.() -> T): T?
    fun setAttributeToCurrentSpan(name: String, value: Long)
    fun setAttributeToCurrentSpan(name: String, value: String?)
}
