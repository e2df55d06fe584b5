/*
 * Implements TelemetryTracer by running each block directly and ignoring span names and
 * attributes.
 */
package ai.grazie.code.indexing.types.telemetry

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

object EmptyTelemetryTracer : TelemetryTracer {
    override suspend fun <T> withSpan(name: String, block: suspend () -> T): T = block()

    /**
     * coroutineScope still gives the block a scope that waits for its children.
     */
    override suspend fun <T> spannedScope(name: String, block: suspend CoroutineScope.() -> T): T = coroutineScope(block)

    override fun setAttributeToCurrentSpan(name: String, value: Long) { /* no-op */
    }

    override fun setAttributeToCurrentSpan(name: String, value: String?) { /* no-op */
    }
}
