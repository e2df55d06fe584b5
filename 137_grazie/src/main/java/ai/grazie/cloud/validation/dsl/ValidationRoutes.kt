package ai.grazie.cloud.validation.dsl

import io.ktor.server.routing.Route
import io.ktor.util.AttributeKey

internal val validationKey = AttributeKey<Boolean>("hasValidation")

/**
 * False unless the route validates its requests.
 */
val Route.hasValidation: Boolean
    get() = attributes.getOrNull(validationKey) ?: false
