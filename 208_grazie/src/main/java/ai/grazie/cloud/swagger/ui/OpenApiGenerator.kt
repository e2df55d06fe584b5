/*
 * Builds an OpenAPI document from a Ktor route tree. It flattens the tree depth-first, keeps the
 * routes that carry an API, turns them into paths, then builds components.
 */
package ai.grazie.cloud.swagger.ui

import ai.grazie.cloud.ServiceMetadata
import ai.grazie.cloud.routing.builder.getApi

import io.ktor.server.routing.Route
import io.swagger.v3.oas.models.OpenAPI

import java.util.ArrayDeque

import kotlin.reflect.KType

fun generateOpenApi(root: Route, serviceMetadata: ServiceMetadata): OpenAPI {
    val routes = allRoutes(root).mapNotNull { route ->
        getApi(route)?.let { api -> route to api }
    }

    val typesToProcess = ArrayDeque<KType>()

    return OpenAPI().apply {
        info = serviceMetadata.openapiInfo
        paths = routes.getPaths(typesToProcess)
        // This must come after paths, because building the paths fills the shared type queue read
        // here.
        components = typesToProcess.getComponents(getSwaggerExamples())
    }
}

private fun allRoutes(root: Route): List<Route> = listOf(root) + root.children.flatMap { allRoutes(it) }
