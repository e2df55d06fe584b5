/*
 * Route selector that always matches with a constant evaluation and consumes no path segment, so
 * it only groups child routes; toString labels the node.
 */
package ai.grazie.cloud.auth.ktor.api.versions

import io.ktor.server.routing.RouteSelector
import io.ktor.server.routing.RouteSelectorEvaluation
import io.ktor.server.routing.RoutingResolveContext

private object V5RouteSelector : RouteSelector() {
    override suspend fun evaluate(context: RoutingResolveContext, segmentIndex: Int): RouteSelectorEvaluation =
        RouteSelectorEvaluation.Constant

    override fun toString() = "(v5-route)"
}
