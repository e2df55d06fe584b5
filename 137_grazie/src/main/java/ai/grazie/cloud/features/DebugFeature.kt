/*
 * Installs a Ktor application plugin that puts a DebugData flag into the coroutine context of
 * every request. `setup` installs `plugin`, whose one hook, CallStatusCheck, intercepts the Setup
 * phase and reads the "Grazie-Provide-Debug-Info" header. It then runs all later phases inside
 * that context, so code further down the call can read the flag.
 */
package ai.grazie.cloud.features

import ai.grazie.debug.DebugData
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.ApplicationPlugin
import io.ktor.server.application.Hook
import io.ktor.server.application.PluginInstance
import io.ktor.server.application.call
import io.ktor.server.application.createApplicationPlugin
import io.ktor.server.application.install
import kotlinx.coroutines.withContext

object DebugFeature {
    // Runs the rest of the call with DebugData taken from the request header.
    private object CallStatusCheck : Hook<Unit> {
        override fun install(pipeline: ApplicationCallPipeline, handler: Unit) {
            pipeline.intercept(ApplicationCallPipeline.ApplicationPhase.Setup) {
                // String.toBoolean is true only for "true" in any letter case, so any other value,
                // such as "1" or "yes", and an absent header both leave debug off.
                val isDebugEnabled = call.request.headers["Grazie-Provide-Debug-Info"]?.toBoolean() ?: false
                withContext(DebugData(isDebugEnabled)) {
                    proceed()
                }
            }
        }
    }

    fun setup(application: Application): PluginInstance = application.install(plugin)

    internal val plugin: ApplicationPlugin<Unit> = createApplicationPlugin(name = "DebugFeaturePlugin") {
        on(CallStatusCheck, Unit)
    }
}
