/*
 * Resolves the caller's country for each request by trying the configured strategies in order and
 * storing the first non-null result under OriginalUserCountry. The hook runs in PluginHook's phase
 * before the call phase and skips the exact paths /metrics and /health. setup installs the plugin
 * once within routing.
 */
package ai.grazie.cloud.geo.resolving.plugin

import ai.grazie.utils.mpp.LoggerFactory
import ai.grazie.utils.mpp.create
import io.ktor.server.application.Application
import io.ktor.server.application.RouteScopedPlugin
import io.ktor.server.application.createRouteScopedPlugin
import io.ktor.server.application.install
import io.ktor.server.application.pluginOrNull
import io.ktor.server.request.path
import io.ktor.server.routing.Routing
import io.ktor.server.routing.routing

object GeoIPResolvingPlugin {
    private val logger = LoggerFactory.create(GeoIPResolvingPlugin::class)
    private val endpointsForExclusion = listOf("/metrics", "/health")
    val Plugin: RouteScopedPlugin<GeoIPResolvingPluginConfiguration> = createRouteScopedPlugin(
        name = "GeoIPResolvingPlugin",
        createConfiguration = ::GeoIPResolvingPluginConfiguration
    ) {
        val strategies = pluginConfig.resolvingStrategies
        // With no strategies, no hook is registered, so originalUserCountry is null for every
        // call.
        if (strategies.isEmpty()) {
            logger.warning { "No strategies configured for GeoIPResolvingPlugin" }
            return@createRouteScopedPlugin
        }
        on(PluginHook) { call ->
            if (endpointsForExclusion.contains(call.request.path())) return@on
            // For example, if the first strategy returns null and the second returns a country,
            // that country is stored and later strategies are not called.
            val country = strategies.firstNotNullOfOrNull { it(call) }
            if (country != null) {
                call.attributes.put(OriginalUserCountry, country)
            }
        }
    }

    fun setup(
        application: Application,
        config: GeoIPResolvingPluginConfiguration.() -> Unit = {}
    ): Routing = with(application) {
        routing {
            // install once for root, avoid duplication
            if (pluginOrNull(Plugin) == null) {
                install(Plugin, config)
            }
        }
    }
}
