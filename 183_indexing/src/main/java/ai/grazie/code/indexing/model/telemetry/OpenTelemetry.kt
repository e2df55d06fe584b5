/*
 * Gives the indexing code OpenTelemetry access under one instrumentation name and wraps work in
 * spans. withSpan, spannedScope and withSpanBlocking start a span and run the block.
 * completeWithResult then sets the span's status and ends it, and the wrapper returns the value or
 * rethrows the failure.
 */
package ai.grazie.code.indexing.model.telemetry

import io.opentelemetry.api.GlobalOpenTelemetry
import io.opentelemetry.api.OpenTelemetry
import io.opentelemetry.api.metrics.Meter
import io.opentelemetry.api.trace.Span
import io.opentelemetry.api.trace.StatusCode
import io.opentelemetry.api.trace.Tracer
import io.opentelemetry.extension.kotlin.asContextElement
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

private const val instrumentationName = "ai.grazie.code.indexing"

/**
 * The global instance is read once, on first use, not at load time.
 */
val opentelemetry: OpenTelemetry by lazy {
  GlobalOpenTelemetry.get()
}

val tracer: Tracer get() {
  return opentelemetry.getTracer(instrumentationName)
}

val meter: Meter get() {
  return opentelemetry.getMeter(instrumentationName)
}

private fun completeWithResult(span: Span, result: Result<*>) {
  result.exceptionOrNull()
    ?.let {
      when (it) {
        is CancellationException -> span.setStatus(StatusCode.OK, "Cancelled")
        else -> {
          span.setStatus(StatusCode.ERROR)
          span.recordException(it)
        }
      }
    }
    ?: span.setStatus(StatusCode.OK)

  span.end()
}

suspend fun <T> withSpan(name: String, block: suspend () -> T): T {
  val span = tracer.spanBuilder(name).startSpan()

  val result = runCatching {
    // The context element keeps the span current across suspension points and thread switches.
    withContext(span.asContextElement()) {
      block()
    }
  }

  completeWithResult(span, result)
  return result.getOrThrow()
}

suspend fun<T> spannedScope(name: String, block: suspend CoroutineScope.() -> T): T = withSpan(name) {
  coroutineScope(block)
}

fun <T> withSpanBlocking(name: String, block: () -> T): T {
  val span = tracer.spanBuilder(name).startSpan()

  val result = runCatching {
    // The scope closes before completeWithResult runs, which restores the previous current
    // context.
    span.makeCurrent().use { block() }
  }

  completeWithResult(span, result)
  return result.getOrThrow()
}
