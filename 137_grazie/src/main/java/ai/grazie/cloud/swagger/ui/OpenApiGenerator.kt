/*
 * Builds an OpenAPI document from a Ktor routing tree by walking every route, keeping those that
 * carry an api value and generating paths and components from them. The same type deque is passed
 * first to getPaths and then to getComponents, so that order of calls must be kept.
 */
package ai.grazie.cloud.swagger.ui

import ai.grazie.cloud.ServiceMetadata
import ai.grazie.cloud.routing.builder.api
import ai.grazie.model.cloud.API

import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingNode
import io.swagger.v3.oas.models.Components
import io.swagger.v3.oas.models.OpenAPI
import io.swagger.v3.oas.models.Paths

import java.util.ArrayDeque
import kotlin.reflect.KType

public fun generateOpenApi(root: Route, serviceMetadata: ServiceMetadata, description: String): OpenAPI {
    // Routes whose api is null are dropped, and each remaining route stays paired with its API.
    val apiRoutes = allRoutes(root).mapNotNull { route -> route.api?.let { route to it } }
    val (paths, components) = generateOpenApiPaths(apiRoutes)
    return OpenAPI().also {
        it.info = serviceMetadata.openapiInfo(description)
        it.paths = paths
        it.components = components
    }
}

internal fun generateOpenApiPaths(apiRoutes: List<Pair<Route, API>>): Pair<Paths, Components> {
    // Starts empty here and is shared by both generation steps below.
    val typesToProcess = ArrayDeque<KType>()
    val paths = apiRoutes.getPaths(typesToProcess)
    val components = getComponents(typesToProcess, swaggerExamples)
    return paths to components
}

// The given route followed by all of its descendants, depth-first.
internal fun allRoutes(root: Route): List<Route> = listOf(root) + (root as? RoutingNode)?.children.orEmpty().flatMap { allRoutes(it) }
