/*
 * Installs React single-page apps into a Ktor application. Each routing from the builder sets
 * itself up first. A StatusPages handler then turns any 404 whose request matches one of those
 * routings into that app's index resource, and leaves other 404s untouched.
 */
package ai.grazie.cloud.api.react

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.Application
import io.ktor.server.application.PluginInstance
import io.ktor.server.application.install
import io.ktor.server.http.content.resolveResource
import io.ktor.server.plugins.statuspages.StatusPages
import io.ktor.server.response.respond

object ReactSupport {
    fun install(application: Application, body: ReactApp.Builder.() -> Unit): PluginInstance {
        val builder = ReactApp.Builder().apply(body)
        for (routing in builder.routings) {
            routing.setup(application)
        }
        return application.install(StatusPages) {
            // Unknown paths under a React app are answered with the app's index page
            status(HttpStatusCode.NotFound) { call, _ ->
                val app = builder.routings.find { it.matches(call.request) } ?: return@status
                app.beforeAction(call)
                // If beforeAction has already answered the call, responding again would fail, so
                // the index is skipped.
                if (call.response.isCommitted) return@status
                val content = call.resolveResource(app.index)!!
                call.respond(content)
            }
        }
    }
}
