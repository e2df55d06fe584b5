/*
 * Builder for routes whose request body is received as type T. handle adds the same last step as
 * the Unit builder, and each call receives the body, may rewrite it, and passes it through the
 * steps.
 */
package ai.grazie.cloud.routing.builder

import ai.grazie.cloud.routing.annotations.addAnnotationHeader
import ai.grazie.model.cloud.API
import ai.grazie.model.cloud.HttpMethod
import io.ktor.server.application.call
import io.ktor.server.request.receive
import io.ktor.server.routing.Route
import kotlin.reflect.KClass

public open class ValueRouteBuilder<T : Any>(
    api: API,
    method: HttpMethod,
    context: Route,
    private val type: KClass<T>,
) : AbstractRouteBuilder<ValueRouteBuilder<T>, T>(api, method, context) {

    public fun handle(block: suspend Pipeline<T>.(T) -> Unit) {
        step {
            addAnnotationHeader(route)
            block(it)
            proceed(it)
        }

        route.handle {
            val request = call.receive(type)
            // With no transformValue set, the received body goes through unchanged; otherwise the
            // transform runs once per call, before any step sees the value.
            val impliedRequest = (this@ValueRouteBuilder.transformValue?.invoke(this, request) ?: request)

            val chain = Pipeline(steps, call)
            chain.proceed(impliedRequest)
        }
    }

    public operator fun invoke(block: suspend Pipeline<T>.(T) -> Unit) {
        handle(block)
    }
}
