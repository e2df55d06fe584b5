/*
 * Defines the attribute key that stores the resolved country, plus a call accessor that returns
 * null when no country was stored.
 */
@file:JvmName("GeoIPResolvingPluginKt")

package ai.grazie.cloud.geo.resolving.plugin

import ai.grazie.cloud.geo.model.Country
import io.ktor.server.application.ApplicationCall
import io.ktor.util.AttributeKey

public val OriginalUserCountry: AttributeKey<Country> = AttributeKey("originalUserCountry")

public val ApplicationCall.originalUserCountry: Country?
    get() = attributes.getOrNull(OriginalUserCountry)
