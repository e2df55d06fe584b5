/*
 * Read-only view over one call's attributes that gives the user, application, service and original
 * service stored under the authentication keys. Most items come in three forms: an OrNull getter
 * that returns null when the attribute is absent, a has check built on it, and a strict getter
 * that falls back to badRequest with a message naming the missing header. Nothing is cached, so
 * every access reads the attributes again.
 */
package ai.grazie.cloud.auth.ktor.api

import ai.grazie.cloud.auth.ktor.entity.GrazieKtorApplication
import ai.grazie.cloud.auth.ktor.entity.GrazieKtorService
import ai.grazie.cloud.auth.ktor.entity.GrazieKtorUser
import ai.grazie.model.cloud.exceptions.badRequest
import io.ktor.server.application.ApplicationCall

class RequestSourceMetadata(private val call: ApplicationCall) {
    val hasUser get() = userOrNull != null
    val userOrNull: GrazieKtorUser? get() = call.attributes.getOrNull(ApiCallAttributeKeys.OriginalUser)
    val user: GrazieKtorUser get() = userOrNull ?: badRequest("Original user token header required")

    val userTokenOrNull: String? get() = call.attributes.getOrNull(ApiCallAttributeKeys.OriginalUserToken)
    /**
     * userToken and user share one message, so the error does not say which of the two attributes
     * was missing.
     */
    val userToken: String get() = userTokenOrNull ?: badRequest("Original user token header required")

    val hasApplication get() = applicationOrNull != null
    val applicationOrNull: GrazieKtorApplication? get() = call.attributes.getOrNull(ApiCallAttributeKeys.OriginalApplication)

    /**
     * This reads applicationUserIdOrNull, which is declared below it; the order does not matter
     * because both are getters, not stored fields.
     */
    val applicationUserId: String get() = applicationUserIdOrNull ?: badRequest("Application user id header required")
    val applicationUserIdOrNull: String? get() = call.attributes.getOrNull(ApiCallAttributeKeys.ApplicationUserId)

    val application: GrazieKtorApplication get() =
        applicationOrNull ?: badRequest("Original application token header required")

    val applicationTokenOrNull: String? get() = call.attributes.getOrNull(ApiCallAttributeKeys.OriginalApplicationToken)
    val applicationToken: String get() = applicationTokenOrNull ?: badRequest("Original application token header required")

    val hasService get() = serviceOrNull != null
    /**
     * This reads the Service key, not OriginalService; the two are separate slots, so hasService
     * and hasOriginalService can differ on the same call.
     */
    val serviceOrNull: GrazieKtorService? get() = call.attributes.getOrNull(ApiCallAttributeKeys.Service)
    val service: GrazieKtorService get() = serviceOrNull ?: badRequest("Service token header required")

    val serviceTokenOrNull: String? get() = call.attributes.getOrNull(ApiCallAttributeKeys.ServiceToken)
    val serviceToken: String get() = serviceTokenOrNull ?: badRequest("Service token header required")

    val hasOriginalService get() = originalServiceOrNull != null
    val originalServiceOrNull: GrazieKtorService? get() = call.attributes.getOrNull(ApiCallAttributeKeys.OriginalService)
    val originalService: GrazieKtorService get() =
        originalServiceOrNull ?: badRequest("Original service token header required")

    val originalServiceTokenOrNull: String? get() = call.attributes.getOrNull(ApiCallAttributeKeys.OriginalServiceToken)
    val originalServiceToken: String get() =
        originalServiceTokenOrNull ?: badRequest("Original service token header required")
}
