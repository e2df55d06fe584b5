package ai.grazie.cloud.annotations

import ai.grazie.cloud.swagger.ui.deprecatedMessage
import ai.grazie.model.cloud.API
import io.ktor.server.routing.Route
import io.ktor.util.AttributeKey
import kotlinx.serialization.Serializable

/**
 * Tells a caller that the API it called is deprecated, and why.
 */
@Serializable
data class DeprecationInfo(val message: String)

private val deprecationInfoKey = AttributeKey<Map<String, List<DeprecationInfo>>>("deprecationInfo")

/**
 * Records on [route] the deprecation of this API (its class or an enclosing one), which each answer
 * then carries in the "Grazie-Deprecation" header.
 */
fun API.collectAnnotations(route: Route) {
    val message = this::class.deprecatedMessage ?: return
    route.attributes.put(deprecationInfoKey, mapOf("Grazie-Deprecation" to listOf(DeprecationInfo(message))))
}

/**
 * The deprecation notes of a route by header name; empty for a route that is not deprecated.
 */
fun Route.getDeprecationInfo(): Map<String, List<DeprecationInfo>> = attributes.getOrNull(deprecationInfoKey) ?: emptyMap()
