/*
 * Installs the call-context plugin on a route at most once.
 */
@file:JvmName("AuthCallContextKt")

package ai.grazie.cloud.auth.ktor

import io.ktor.server.application.PluginInstance
import io.ktor.server.application.install
import io.ktor.server.application.pluginOrNull
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingNode

/**
 * Casts to RoutingNode to find an instance already installed there; install runs only when that
 * lookup returns null.
 */
fun Route.installAuthCallContext(): PluginInstance =
    (this as RoutingNode).pluginOrNull(AuthCallContext.plugin) ?: install(AuthCallContext.plugin)
