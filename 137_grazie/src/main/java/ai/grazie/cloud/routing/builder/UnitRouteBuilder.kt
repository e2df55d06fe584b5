/*
 * Builder for routes that carry no request value. handle adds a last step that writes annotation
 * headers, runs the block and proceeds. It then installs a handler that runs a new Pipeline over
 * all steps, starting with Unit.
 */
package ai.grazie.cloud.routing.builder

import ai.grazie.cloud.routing.annotations.addAnnotationHeader
import ai.grazie.model.cloud.API
import ai.grazie.model.cloud.HttpMethod
import io.ktor.server.application.call
import io.ktor.server.routing.Route

public class UnitRouteBuilder(
    api: API,
    method: HttpMethod,
    context: Route,
) : AbstractRouteBuilder<UnitRouteBuilder, Unit>(api, method, context) {

    public fun handle(block: suspend Pipeline<Unit>.(Unit) -> Unit) {
        step {
            addAnnotationHeader(route)
            block(it)
            proceed(it)
        }

        route.handle {
            val chain = Pipeline(steps, call)
            chain.proceed(Unit)
        }
    }

    public operator fun invoke(block: suspend Pipeline<Unit>.(Unit) -> Unit) {
        handle(block)
    }
}
