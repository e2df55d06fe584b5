/*
 * Answers GET requests on /health with the plain text OK.
 */
package ai.grazie.cloud.api

import ai.grazie.model.cloud.API
import io.ktor.server.application.Application
import io.ktor.server.response.respondText
import io.ktor.server.routing.Routing
import io.ktor.server.routing.get
import io.ktor.server.routing.routing

object HealthAPI : API {
    override val path: String = "/health"

    /**
     * Adds the route to the application's routing block and returns that Routing.
     */
    fun setup(application: Application): Routing = application.routing {
        get(path) { call.respondText { "OK" } }
    }
}
