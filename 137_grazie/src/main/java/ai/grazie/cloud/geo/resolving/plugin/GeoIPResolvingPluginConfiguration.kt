/*
 * Holds the ordered country-resolving strategies; the default empty list disables resolution.
 */
package ai.grazie.cloud.geo.resolving.plugin

import ai.grazie.cloud.geo.model.Country
import io.ktor.server.application.ApplicationCall

class GeoIPResolvingPluginConfiguration {
    var resolvingStrategies: List<(ApplicationCall) -> Country?> = emptyList()
}
