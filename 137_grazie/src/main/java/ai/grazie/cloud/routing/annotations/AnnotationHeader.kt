/*
 * Copies a route's deprecation info onto the response as headers, appending each annotation
 * JSON-encoded under its header name, so a header name can appear more than once.
 */
package ai.grazie.cloud.routing.annotations

import ai.grazie.cloud.annotations.getDeprecationInfo
import ai.grazie.cloud.routing.builder.Pipeline
import ai.grazie.utils.json.JSON
import io.ktor.server.routing.Route

fun <Value> Pipeline<Value>.addAnnotationHeader(route: Route) {
    val annotations = route.getDeprecationInfo()

    annotations.keys.forEach { header ->
        annotations[header]?.forEach { annotation ->
            call.response.headers.append(
                header,
                JSON.Default.string(annotation),
            )
        }
    }
}
