/*
 * Defines the plugin that writes the configured area into each call's label storage when the call
 * is set up.
 */
@file:JvmName("DefaultFeaturesKt")

package ai.grazie.cloud

import ai.grazie.cloud.config.AreaConfig
import ai.grazie.cloud.labels.AreaLabel
import ai.grazie.cloud.labels.labelsStorage
import io.ktor.server.application.ApplicationPlugin
import io.ktor.server.application.createApplicationPlugin
import io.ktor.server.application.hooks.CallSetup

internal val GlobalLabelsPlugin: ApplicationPlugin<Unit> = createApplicationPlugin(name = "LabelPlugin") {
    // CallSetup runs before routing, so code that handles the call can read the label.
    on(CallSetup) { call ->
        AreaLabel.setArea(call.labelsStorage, AreaConfig.area)
    }
}
