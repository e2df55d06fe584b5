/*
 * Route attribute keys for the API and a limits flag, with readers that return false or null when
 * no builder set them.
 */
@file:JvmName("AbstractRouteBuilderKt")

package ai.grazie.cloud.routing.builder

import ai.grazie.model.cloud.API
import io.ktor.server.routing.Route
import io.ktor.util.AttributeKey

internal val apiAttribute = AttributeKey<API>("apiSpecification")

internal val limitsKey = AttributeKey<Boolean>("hasLimits")
public val Route.hasLimits: Boolean
    get() = attributes.getOrNull(limitsKey) ?: false

public val Route.api: API?
    get() = attributes.getOrNull(apiAttribute)
