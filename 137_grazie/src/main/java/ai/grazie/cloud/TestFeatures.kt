/*
 * Provides a test hook that lets a client force an HTTP error response by sending a status code in
 * a request header. setup installs the plugin only outside production and only when
 * test.api.enabled, which defaults to false, is true. The plugin registers CallStatusCheck, which
 * intercepts the Setup phase of each call.
 */
package ai.grazie.cloud

import ai.grazie.cloud.config.AppRuntime
import ai.grazie.cloud.exceptions.respondError
import ai.grazie.model.cloud.HeaderCollection
import ai.grazie.model.cloud.exceptions.HTTPStatusException
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.ApplicationPlugin
import io.ktor.server.application.call
import io.ktor.server.application.Hook
import io.ktor.server.application.createApplicationPlugin
import io.ktor.server.application.install
import tanvd.konfy.ConfigView
import tanvd.konfy.provided

object TestFeatures {
    object TestAPI : ConfigView {
        val enabled: Boolean by provided("test.api.enabled", false)
    }

    fun setup(application: Application): Unit = with(application) {
        if (!AppRuntime.isProduction && TestAPI.enabled) {
            install(plugin)
        }
    }

    internal val plugin: ApplicationPlugin<Unit> = createApplicationPlugin("TestFeaturesPlugin") {
        on(CallStatusCheck, Unit)
    }

    private const val FORCE_HTTP_ERROR = "Grazie-Force-HTTP-Error"

    // Responds with the status code given in the forced-error header instead of handling the call
    private object CallStatusCheck : Hook<Unit> {
        override fun install(pipeline: ApplicationCallPipeline, handler: Unit) {
            pipeline.intercept (ApplicationCallPipeline.Setup) {
                val headerValue = context.request.headers[FORCE_HTTP_ERROR]
                // A missing header or a non-integer value such as "abc" gives null, and the call
                // then continues normally.
                val statusCode = headerValue?.toIntOrNull()
                if (statusCode == null) {
                    proceed()
                    return@intercept
                }

                // The response uses the status and description of the exception built here, not
                // the raw header value.
                val exception = HTTPStatusException.from(
                    statusCode, HeaderCollection.empty(),
                    "Forced error test feature."
                )

                call.respondError(
                    HttpStatusCode.fromValue(exception.status),
                    exception.description
                )
                // finish() stops the pipeline, so no route handler runs after the error response
                // has been sent.
                finish()
            }
        }
    }
}
