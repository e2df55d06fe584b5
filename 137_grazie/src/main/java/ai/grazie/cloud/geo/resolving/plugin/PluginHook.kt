/*
 * Adds a custom hook that inserts its own pipeline phase just before the call phase and runs the
 * plugin handler there, so the country is set before route handlers execute.
 */
package ai.grazie.cloud.geo.resolving.plugin

import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.Hook
import io.ktor.util.pipeline.PipelinePhase

internal object PluginHook : Hook<suspend (ApplicationCall) -> Unit> {
    private val phase = PipelinePhase("GeoIPResolvingPluginPhase")

    override fun install(pipeline: ApplicationCallPipeline, handler: suspend (ApplicationCall) -> Unit) {
        pipeline.insertPhaseBefore(ApplicationCallPipeline.ApplicationPhase.Call, phase)
        pipeline.intercept(phase) {
            handler(context)
        }
    }
}
