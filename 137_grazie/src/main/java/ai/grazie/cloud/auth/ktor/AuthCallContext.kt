/*
 * Attaches a route-scoped plugin that reads the caller's Grazie agent during Setup, stores it as a
 * call attribute and as name and version labels, and logs its validation messages. A custom hook
 * runs this before the rest of the pipeline proceeds with the call's labels in the MDC.
 */
package ai.grazie.cloud.auth.ktor

import ai.grazie.cloud.auth.ktor.api.ApiCallAttributeKeys
import ai.grazie.cloud.auth.ktor.api.versions.getGrazieAgent
import ai.grazie.cloud.auth.ktor.utils.name.validation.validate
import ai.grazie.cloud.labels.GrazieAgentNameLabel
import ai.grazie.cloud.labels.GrazieAgentVersionLabel
import ai.grazie.cloud.labels.labelsStorage
import ai.grazie.cloud.labels.withLabelsInMDC
import ai.grazie.utils.mpp.LoggerFactory
import ai.grazie.utils.mpp.MPPLogger
import ai.grazie.utils.mpp.create
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.Hook
import io.ktor.server.application.RouteScopedPlugin
import io.ktor.server.application.createRouteScopedPlugin

object AuthCallContext {
    private val logger: MPPLogger = LoggerFactory.create(AuthCallContext::class)

    val plugin: RouteScopedPlugin<Unit> = createRouteScopedPlugin("AuthCallContextPlugin") {
        // Runs once per call through the hook below, before the later pipeline phases.
        on(CallSetupWithLabelsInMDC) { call ->
            val grazieAgent = call.getGrazieAgent()

            // Without an agent nothing is stored or logged, and the call still proceeds normally.
            if (grazieAgent != null) {
                call.attributes.put(ApiCallAttributeKeys.GrazieAgent, grazieAgent)

                with(GrazieAgentNameLabel) { call.labelsStorage.setGrazieAgentName(grazieAgent.name) }
                with(GrazieAgentVersionLabel) { call.labelsStorage.setGrazieAgentVersion(grazieAgent.version) }

                // Validation problems are logged with the call's labels in the MDC
                grazieAgent.validate { message -> call.labelsStorage.withLabelsInMDC { logger.warning { message } } }
            }
        }
    }

    internal object CallSetupWithLabelsInMDC : Hook<suspend (ApplicationCall) -> Unit> {
        override fun install(
            pipeline: ApplicationCallPipeline,
            handler: suspend (ApplicationCall) -> Unit,
        ) {
            pipeline.intercept(ApplicationCallPipeline.ApplicationPhase.Setup) {
                handler(context)
                // Calling the handler first means the agent labels it sets are already stored when
                // the remaining pipeline runs with labels in the MDC.
                context.labelsStorage.withLabelsInMDC { proceed() }
            }
        }
    }
}
