@file:JvmName("AuthCallContextKt")

package ai.grazie.cloud.auth.ktor

import io.ktor.server.application.PluginInstance
import io.ktor.server.application.install
import io.ktor.server.application.pluginOrNull
import io.ktor.server.routing.Route

/**
 * Reuses an existing instance, since installing the same plugin twice on a route fails.
 */
fun Route.installAuthCallContext(): PluginInstance =
    pluginOrNull(AuthCallContext.plugin) ?: install(AuthCallContext.plugin)
