/*
 * Installs the shared Ktor server plugins on an application in one call: default headers, access
 * logging, JSON content negotiation, forwarded-header handling, WebSockets and the per-call area
 * label plugin. CORS is installed only when the caller passes a config block. The caller's block
 * runs first, and the fixed Grazie headers and methods are then added to it. After the plugins,
 * the application goes to the coroutine exception handler, health API and test features setups, in
 * that order.
 */
package ai.grazie.cloud

import ai.grazie.cloud.api.HealthAPI
import ai.grazie.cloud.config.AppRuntime
import ai.grazie.cloud.exceptions.GlobalCoroutineExceptionHandler
import ai.grazie.cloud.log.GrazieCallLogging
import ai.grazie.cloud.log.accessLogger
import ai.grazie.utils.json.JSON
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.Application
import io.ktor.server.application.install
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.plugins.cors.CORSConfig
import io.ktor.server.plugins.cors.routing.CORS
import io.ktor.server.plugins.defaultheaders.DefaultHeaders
import io.ktor.server.plugins.forwardedheaders.ForwardedHeaders
import io.ktor.server.plugins.forwardedheaders.XForwardedHeaders
import io.ktor.server.request.path
import io.ktor.server.websocket.WebSockets
import org.slf4j.event.Level

object DefaultFeatures {
    fun setup(application: Application,
              json: JSON = JSON.Default,
              corsConfig: (CORSConfig.() -> Unit)? = null): Unit = with(application) {
        install(DefaultHeaders)
        install(GrazieCallLogging) {
            level = Level.INFO
            logger = accessLogger

            // Requests to /health are kept out of the access log, so frequent health probes do not
            // flood it.
            filter { call -> call.request.path() != "/health" }
        }

        install(ContentNegotiation) {
            json(json.json)
            // By default ContentNegotiation passes String bodies through as plain text. Removing
            // String from the ignored types sends them through the JSON converter as well.
            removeIgnoredType<String>()
        }

        install(ForwardedHeaders)
        install(XForwardedHeaders)
        install(WebSockets)
        install(GlobalLabelsPlugin)

        if (corsConfig != null) {
            install(CORS) {
                corsConfig()

                // The forced-error header is allowed cross-origin under the same condition
                // TestFeatures.setup uses to install the plugin that reads it.
                if (!AppRuntime.isProduction && TestFeatures.TestAPI.enabled) {
                    allowHeader("Grazie-Force-HTTP-Error")
                }

                allowHeader("Grazie-Authenticate-JWT")
                allowHeader("Grazie-Agent")
                allowHeader("Grazie-Original-User-JWT")
                allowHeader("Grazie-Original-User-IP")
                allowHeader(HttpHeaders.Authorization)

                allowMethod(HttpMethod.Options)
                allowMethod(HttpMethod.Post)
                allowMethod(HttpMethod.Get)

                // Lets cross-origin requests with non-simple content types, such as
                // application/json, pass the CORS check.
                allowNonSimpleContentTypes = true
            }
        }

        GlobalCoroutineExceptionHandler.setup(application)

        HealthAPI.setup(application)
        TestFeatures.setup(application)
    }
}
