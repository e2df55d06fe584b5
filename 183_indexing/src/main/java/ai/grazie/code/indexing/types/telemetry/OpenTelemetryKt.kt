/*
 * Resolves the process-wide OpenTelemetry instance once, on first use, and hands out a tracer and
 * a meter under one shared instrumentation name.
 */
@file:JvmName("OpenTelemetryKt")

package ai.grazie.code.indexing.types.telemetry

import io.opentelemetry.api.GlobalOpenTelemetry
import io.opentelemetry.api.OpenTelemetry
import io.opentelemetry.api.metrics.Meter
import io.opentelemetry.api.trace.Tracer

private val instrumentationName = "ai.grazie.code.indexing"

public val opentelemetry: OpenTelemetry by lazy {
    GlobalOpenTelemetry.get()
}

/**
 * The tracer is looked up again on each read rather than stored; the same holds for the meter
 * below.
 */
public val tracer: Tracer
    get() = opentelemetry.getTracer(instrumentationName)

public val meter: Meter
    get() = opentelemetry.getMeter(instrumentationName)
