package ai.grazie.cloud.limit

import io.ktor.server.application.ApplicationCall

@DslMarker
annotation class LimitationDSLMarker

/**
 * The limits of a route: checks that a call must pass before it is handled.
 */
@LimitationDSLMarker
class LimitationDSL<Value> {
    private val checks = mutableListOf<suspend (ApplicationCall, Value) -> Boolean>()

    fun add(check: suspend (ApplicationCall, Value) -> Boolean): Boolean = checks.add(check)

    internal suspend fun check(call: ApplicationCall, value: Value): Boolean = checks.all { it(call, value) }
}
