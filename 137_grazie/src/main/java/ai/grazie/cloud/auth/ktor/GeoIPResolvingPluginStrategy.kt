/*
 * Installs the GeoIP resolving plugin on a route with one strategy that takes the user's country
 * from a request header, honoured only when the call's principal is a GrazieKtorService.
 */
package ai.grazie.cloud.auth.ktor

import ai.grazie.cloud.auth.ktor.entity.GrazieKtorService
import ai.grazie.cloud.geo.model.Country
import ai.grazie.cloud.geo.resolving.plugin.GeoIPResolvingPlugin
import ai.grazie.cloud.routing.firstPluginOrNull
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.install
import io.ktor.server.auth.principal
import io.ktor.server.routing.Route

fun Route.installCountryResolving() {
    // Installs only when firstPluginOrNull returns null, so calling this again on the same route
    // does not install the plugin twice.
    if (firstPluginOrNull(GeoIPResolvingPlugin.Plugin) == null) {
        install(GeoIPResolvingPlugin.Plugin) {
            resolvingStrategies = listOf(countryHeaderStrategy)
        }
    }
}

val countryHeaderStrategy: ApplicationCall.() -> Country? = ::resolveCountryByHeader

// Only trusted services may pass the original user's country in a header
private fun resolveCountryByHeader(call: ApplicationCall): Country? {
    return call.takeIf { it.principal<GrazieKtorService>() != null }?.extractOriginalUserCountry()
}

private fun ApplicationCall.extractOriginalUserCountry(): Country? {
    // A missing header yields null without calling findByAlpha2.
    return request.headers["Grazie-Original-User-Country"]?.let {
        Country.findByAlpha2(it)
    }
}
