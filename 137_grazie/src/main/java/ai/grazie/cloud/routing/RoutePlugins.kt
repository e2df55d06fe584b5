package ai.grazie.cloud.routing

import io.ktor.server.application.Plugin
import io.ktor.server.application.findPluginInRoute
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingNode

/**
 * The instance of [plugin] installed on this route or the nearest enclosing one.
 */
fun <F : Any> Route.firstPluginOrNull(plugin: Plugin<*, *, F>): F? = (this as RoutingNode).findPluginInRoute(plugin)
