package ai.grazie.cloud.routing

import ai.grazie.model.cloud.API
import ai.grazie.model.cloud.AuthType
import ai.grazie.model.cloud.AuthVersion
import ai.grazie.model.cloud.HttpMethod
import io.ktor.server.routing.Route
import io.ktor.server.routing.route
import io.ktor.util.AttributeKey

/**
 * How the calls below a route authenticate.
 */
object ApiRouteAttributeKeys {
    val authType = AttributeKey<AuthType>("authType")
    val authVersion = AttributeKey<AuthVersion>("authVersion")
}

private fun <T : Any> Route.inherited(key: AttributeKey<T>): T? =
    generateSequence(this) { it.parent }.firstNotNullOfOrNull { it.attributes.getOrNull(key) }

/**
 * The route of [api] for [method] below this one, at the API's route for the auth of the enclosing
 * routes; the new route records that auth.
 */
fun Route.route(api: API, method: HttpMethod, build: Route.() -> Unit): Route {
    val authType = inherited(ApiRouteAttributeKeys.authType)
    val authVersion = inherited(ApiRouteAttributeKeys.authVersion)
    return route("/" + api.route(authType, authVersion), io.ktor.http.HttpMethod.parse(method.value)) {
        authType?.let { attributes.put(ApiRouteAttributeKeys.authType, it) }
        authVersion?.let { attributes.put(ApiRouteAttributeKeys.authVersion, it) }
        build()
    }
}
