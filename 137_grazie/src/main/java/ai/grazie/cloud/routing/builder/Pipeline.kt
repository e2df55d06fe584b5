package ai.grazie.cloud.routing.builder

import ai.grazie.cloud.limit.LimitationDSL
import io.ktor.server.application.ApplicationCall

/**
 * One call going through the steps of a route: each step gets the value and hands it on with
 * [proceed]; a step that does not proceed ends the chain.
 */
class Pipeline<Value>(
    private val steps: Collection<suspend Pipeline<Value>.(Value) -> Unit>,
    val call: ApplicationCall,
) {
    private var next = 0

    suspend fun proceed(value: Value) {
        if (next < steps.size) steps.elementAt(next++).invoke(this, value)
    }
}

/**
 * Goes on only when [precondition] holds; otherwise the precondition has answered the call.
 */
internal fun <Value> PreconditionStep(precondition: suspend Pipeline<Value>.(Value) -> Boolean): suspend Pipeline<Value>.(Value) -> Unit =
    { value -> if (precondition(value)) proceed(value) }

/**
 * Holds when every limit of the route lets the call through.
 */
internal fun <Value> LimitStep(dsl: LimitationDSL<Value>): suspend Pipeline<Value>.(Value) -> Boolean =
    { value -> dsl.check(call, value) }

/**
 * The first step of every route: it hands the value on.
 */
internal fun <Value> AbstractRouteBuilderStep(): suspend Pipeline<Value>.(Value) -> Unit = { value -> proceed(value) }
