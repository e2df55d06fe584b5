/*
 * Ktor extension helpers that put JWT authentication on routes and read the authenticated entity
 * back out of a call. The route builders wrap a body in authenticate(name) and tag that route with
 * an AuthType attribute. At request time the call's principal is read as a GrazieKtorAuthEntity.
 * The auth type, client IP, license and internal-access flags are all derived from that entity and
 * from the call's source. IP resolution picks either the socket's remote host or a forwarded
 * header, depending on the auth type and on who the call acts for.
 */
package ai.grazie.cloud.auth.ktor.utils

import ai.grazie.cloud.auth.ktor.GrazieJWTAuthentication
import ai.grazie.cloud.auth.ktor.api.ApiCallAttributeKeys
import ai.grazie.cloud.auth.ktor.api.source
import ai.grazie.cloud.auth.ktor.entity.GrazieKtorApplication
import ai.grazie.cloud.auth.ktor.entity.GrazieKtorAuthEntity
import ai.grazie.cloud.auth.ktor.entity.GrazieKtorService
import ai.grazie.cloud.auth.ktor.entity.GrazieKtorUser
import ai.grazie.cloud.routing.ApiRouteAttributeKeys
import ai.grazie.license.LicenseID
import ai.grazie.license.LicenseType
import ai.grazie.model.cloud.AuthType
import ai.grazie.model.cloud.exceptions.badRequest
import ai.grazie.model.cloud.exceptions.unauthorized
import ai.grazie.model.cloud.ip.IPAddress
import ai.grazie.model.permission.AdminPermissions
import ai.grazie.utils.mpp.LoggerFactory
import ai.grazie.utils.mpp.MPPLogger

import com.auth0.jwt.interfaces.Payload

import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.install
import io.ktor.server.application.pluginOrNull
import io.ktor.server.auth.Authentication
import io.ktor.server.auth.AuthenticationConfig
import io.ktor.server.auth.authenticate
import io.ktor.server.auth.authentication
import io.ktor.server.plugins.origin
import io.ktor.server.request.header
import io.ktor.server.routing.Route
import io.ktor.server.routing.Routing
import io.ktor.util.pipeline.PipelineContext

private val logger: MPPLogger = LoggerFactory.create("ai.grazie.cloud.auth.ktor.utils.ExtensionKt")

/**
 * If Authentication is already installed, it is configured again rather than installed twice, so
 * several callers can each add providers. It is installed only when it is absent.
 */
fun Application.authentication(configuration: AuthenticationConfig.() -> Unit) =
    pluginOrNull(Authentication)
        ?.configure(configuration) ?: install(Authentication, configuration)

fun Routing.applicationAuthenticated(
    name: String = GrazieJWTAuthentication.default.application,
    body: Route.() -> Unit
) {
    // The auth type attribute is put on the authenticated route before body declares its children
    // beneath it.
    authenticate(name) {
        attributes.put(ApiRouteAttributeKeys.authType, AuthType.Application)

        body()
    }
}

fun Routing.serviceAuthenticated(
    name: String = GrazieJWTAuthentication.default.service,
    body: Route.() -> Unit
) {
    authenticate(name) {
        attributes.put(ApiRouteAttributeKeys.authType, AuthType.Service)

        body()
    }
}

fun Routing.userAuthenticated(
    name: String = GrazieJWTAuthentication.default.user,
    body: Route.() -> Unit
) {
    authenticate(name) {
        attributes.put(ApiRouteAttributeKeys.authType, AuthType.User)

        body()
    }
}

fun Routing.userOrServiceAuthenticated(
    auth: GrazieJWTAuthentication = GrazieJWTAuthentication.default,
    body: Route.() -> Unit
) {
    // body runs once per provider, so every route it declares is registered twice, and it must be
    // safe to invoke more than once.
    userAuthenticated(auth.user) { body() }
    serviceAuthenticated(auth.service) { body() }
}

fun Routing.authenticated(
    user: Boolean = false, application: Boolean = false, service: Boolean = false,
    auth: GrazieJWTAuthentication = GrazieJWTAuthentication.default,
    body: Route.() -> Unit
) {
    // Each flag that is set adds a separate subtree and runs body again. With all flags false,
    // nothing is registered and body never runs.
    if (user) userAuthenticated(auth.user) { body() }

    if (application) applicationAuthenticated(auth.application) { body() }

    if (service) serviceAuthenticated(auth.service) { body() }
}

val PipelineContext<*, ApplicationCall>.isCloudAuthenticated: Boolean get() = context.isCloudAuthenticated
val PipelineContext<*, ApplicationCall>.entity: GrazieKtorAuthEntity get() = context.entity
val PipelineContext<*, ApplicationCall>.authType: AuthType get() = context.authType

/**
 * This is true only when the principal is a GrazieKtorAuthEntity. Principals of any other type
 * count as not cloud-authenticated.
 */
val ApplicationCall.isCloudAuthenticated: Boolean get() = authentication.principal<GrazieKtorAuthEntity>() != null
/**
 * This fails through unauthorized() when there is no such principal, so authType and
 * getOriginalUserIP can only be used on an authenticated call.
 */
val ApplicationCall.entity: GrazieKtorAuthEntity get() =
    authentication.principal<GrazieKtorAuthEntity>() ?: unauthorized()
val ApplicationCall.authType: AuthType get() = entity.authType
val GrazieKtorAuthEntity.authType: AuthType get() = when (this) {
    is GrazieKtorService -> AuthType.Service
    is GrazieKtorUser -> AuthType.User
    is GrazieKtorApplication -> AuthType.Application
}
fun ApplicationCall.getRemoteHost(): String = request.origin.remoteHost

/**
 * An unparsable host is logged with its raw value and then becomes a bad-request error instead of
 * returning null.
 */
private fun parseRemoteHost(host: String): IPAddress =
    IPAddress.parseOrNull(host) ?: run {
        logger.warning { "Unable to parse remote-host $host" }
        badRequest("Unable to identify IP address of the request")
    }

// The forwarded original IP is only trusted for cloud-authenticated calls
fun ApplicationCall.ip(): IPAddress =
    attributes.getOrNull(ApiCallAttributeKeys.OriginalUserIP)?.takeIf { isCloudAuthenticated }
        ?: parseRemoteHost(getRemoteHost())

fun ApplicationCall.getOriginalUserIP(): IPAddress {
    val remote = getRemoteHost()
    val original = request.header("Grazie-Original-User-IP")

    // For a User token the header is ignored. For an Application token the header wins when
    // present. For a Service token the header is used only if source carries a user or
    // application; for example, a service acting alone falls back to the socket host.
    val host = when(authType) {
        AuthType.Application -> original ?: remote
        AuthType.User -> remote
        AuthType.Service -> original.takeIf { source.hasUser || source.hasApplication } ?: remote
    }

    return parseRemoteHost(host)
}

/**
 * The user's license type wins. The application's is consulted when there is no user or the user's
 * type is null.
 */
val ApplicationCall.licenseType: LicenseType? get() = with(source) {
    userOrNull?.licenseType
        ?: applicationOrNull?.licenseType
    }

val ApplicationCall.licenseID: LicenseID? get() = with(source) {
    userOrNull?.license ?: applicationOrNull?.license
}

/**
 * The entity the call acts for is chosen in priority order: user, then application, then the
 * original service.
 */
val ApplicationCall.originalEntity: GrazieKtorAuthEntity? get() = with(source) {
    userOrNull ?: applicationOrNull ?: originalServiceOrNull
}

/**
 * This yields null when the claim is absent or not a string. Otherwise AdminPermissions.parse
 * decides the result.
 */
fun Payload.readAdminPermissions(): AdminPermissions? =
    getClaim("admin_permissions")?.asString()?.let { AdminPermissions.parse(it) }

/**
 * A user whose state is null falls through to the application check rather than counting as
 * external.
 */
val ApplicationCall.hasInternalAccess: Boolean get() = with(source) {
    userOrNull?.state?.isDomestic // user is domestic
        ?: applicationOrNull?.isInternal // application is internal
        ?: false // everything else
}
