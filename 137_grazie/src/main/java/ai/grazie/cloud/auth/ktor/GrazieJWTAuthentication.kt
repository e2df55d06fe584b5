/*
 * Verifies RSA-512 signed JWTs whose subject is a fixed constant and turns their claims into
 * service, application or user entities for Ktor. Each instance pairs three provider names with
 * one verifier. The companion builds a default instance and a grace instance whose verifier still
 * accepts expired tokens. setup registers a Ktor jwt provider that takes the token from the
 * "Grazie-Authenticate-JWT" header, verifies it and maps its payload through one of the read
 * functions. The overloads taking a raw token string run the same verify-and-read steps directly
 * and return null on any failure.
 */
package ai.grazie.cloud.auth.ktor

import ai.grazie.cloud.auth.ktor.config.JWTAuthConfig
import ai.grazie.cloud.auth.ktor.entity.GrazieKtorApplication
import ai.grazie.cloud.auth.ktor.entity.GrazieKtorAuthEntity
import ai.grazie.cloud.auth.ktor.entity.GrazieKtorService
import ai.grazie.cloud.auth.ktor.entity.GrazieKtorUser
import ai.grazie.cloud.auth.ktor.utils.authentication
import ai.grazie.cloud.auth.ktor.utils.readAdminPermissions
import ai.grazie.license.LicenseID
import ai.grazie.license.LicenseType
import ai.grazie.model.auth.GrazieUserState
import ai.grazie.model.auth.application.GrazieApplicationType
import ai.grazie.utils.mpp.UUID
import ai.grazie.utils.mpp.time.Duration
import ai.grazie.utils.mpp.time.toTimestamp

import com.auth0.jwt.JWT
import com.auth0.jwt.JWTVerifier
import com.auth0.jwt.algorithms.Algorithm
import com.auth0.jwt.exceptions.JWTDecodeException
import com.auth0.jwt.exceptions.JWTVerificationException
import com.auth0.jwt.interfaces.Payload

import io.ktor.http.auth.HttpAuthHeader
import io.ktor.http.parsing.ParseException
import io.ktor.server.application.Application
import io.ktor.server.auth.jwt.jwt

import java.security.KeyFactory
import java.security.interfaces.RSAPublicKey
import java.security.spec.X509EncodedKeySpec

/**
 * Holds the provider names under which the three authentications get registered and the verifier
 * they share; outside this module, instances come only from the companion because the constructor
 * is internal.
 */
class GrazieJWTAuthentication internal constructor(
    val service: String,
    val user: String,
    val application: String,
    internal val verifier: JWTVerifier,
) {
    companion object {
        private const val JWT_ISSUER_NAME = "Grazie Authentication"

        /**
         * Built on first use from the X.509-encoded public key; passing null as the private key
         * gives an algorithm that can only check signatures. withSubject makes verification fail
         * unless the sub claim equals JWT_ISSUER_NAME.
         */
        private val verifier by lazy {
            val factory = KeyFactory.getInstance("RSA")
            val key = factory.generatePublic(X509EncodedKeySpec(JWTAuthConfig.`public`)) as RSAPublicKey
            val algorithm = Algorithm.RSA512(key, null)
            JWT.require(algorithm).withSubject(JWT_ISSUER_NAME).build()
        }

        private val graceVerifier by lazy {
            val factory = KeyFactory.getInstance("RSA")
            val key = factory.generatePublic(X509EncodedKeySpec(JWTAuthConfig.`public`)) as RSAPublicKey
            val algorithm = Algorithm.RSA512(key, null)
            // acceptExpiresAt takes a leeway in seconds: 14 days is 1,209,600 seconds, so a token
            // that expired 13 days ago passes here but fails the default verifier.
            JWT.require(algorithm).withSubject(JWT_ISSUER_NAME).acceptExpiresAt(Duration.days(14).seconds).build()
        }

        /**
         * Names distinct from grace's let both instances register providers in the same
         * application, with routes choosing one by name.
         */
        val default = GrazieJWTAuthentication(
            "Grazie-Authenticate-Service-JWT",
            "Grazie-Authenticate-User-JWT",
            "Grazie-Authenticate-Application-JWT",
            verifier
        )

        val grace = GrazieJWTAuthentication(
            "Grazie-Authenticate-Service-Grace-JWT",
            "Grazie-Authenticate-User-Grace-JWT",
            "Grazie-Authenticate-Application-Grace-JWT",
            graceVerifier
        )
    }

    /**
     * All three providers share this instance's verifier and differ only in name and payload
     * reader.
     */
    fun all(application: Application, realm: String) {
        service(application, realm)
        application(application, realm)
        user(application, realm)
    }

    fun service(application: Application, realm: String) {
        setup(application, realm, service) { readService(it) }
    }

    fun application(application: Application, realm: String) {
        // The property needs this. because the parameter named application shadows it.
        setup(application, realm, this.application) { readApplication(it) }
    }

    fun user(application: Application, realm: String) {
        setup(application, realm, user) { readUser(it) }
    }

    private fun readService(payload: Payload): GrazieKtorService? {
        // uid is optional for services: if it is missing, the constructor without a UUID is used,
        // while name, stage and token_id must all be present. token_id is read as a number and
        // stringified, so 42 becomes "42".
        val uuid = payload.getClaim("uid")?.asString()?.let { UUID.ofText(it) }

        val name = payload.getClaim("service")?.asString() ?: return null
        val stage = payload.getClaim("stage")?.asString() ?: return null
        val tokenID = payload.getClaim("token_id")?.asLong()?.toString() ?: return null
        return if (uuid != null) {
            GrazieKtorService(name, stage, tokenID, uuid)
        } else {
            GrazieKtorService(name, stage, tokenID)
        }
    }

    private fun readApplication(payload: Payload): GrazieKtorApplication? {
        // Unlike services, an application without uid is rejected.
        val uuid = payload.getClaim("uid")?.asString()?.let { UUID.ofText(it) } ?: return null

        val appType = payload.getClaim("type")?.asString()?.let { GrazieApplicationType.of(it) } ?: return null
        val license = payload.getClaim("license")?.asString()?.let { LicenseID(it) } ?: return null
        val licenseType = payload.getClaim("license_type")?.asString()?.let { LicenseType(it) }
        // A missing is_internal claim counts as false, and license_type may be null.
        val isInternal = payload.getClaim("is_internal")?.asBoolean() ?: false

        return GrazieKtorApplication(appType, uuid, license, licenseType, isInternal)
    }

    private fun readUser(payload: Payload): GrazieKtorUser? {
        val uid = payload.getClaim("uid")?.asString() ?: return null
        val registration = payload.getClaim("registration_date")?.asLong()?.toTimestamp() ?: return null
        val state = payload.getClaim("user_state")?.asString()?.let { GrazieUserState.parse(it) } ?: return null

        // Only uid, registration_date and user_state are required; both license fields may be
        // null.
        return GrazieKtorUser(
            UUID.ofText(uid),
            state,
            registration,
            payload.getClaim("license")?.asString()?.let { LicenseID(it) },
            payload.getClaim("license_type")?.asString()?.let { LicenseType(it) },
            payload.readAdminPermissions()
        )
    }

    /**
     * A signature, expiry, subject or decode failure yields null, just as a payload missing a
     * required claim does, so callers cannot tell these cases apart.
     */
    fun service(token: String): GrazieKtorService? =
        try {
            val verified = verifier.verify(token)
            readService(verified)
        } catch (e: JWTVerificationException) {
            null
        } catch (e: JWTDecodeException) {
            null
        }

    fun user(token: String): GrazieKtorUser? =
        try {
            val verified = verifier.verify(token)
            readUser(verified)
        } catch (e: JWTVerificationException) {
            null
        } catch (e: JWTDecodeException) {
            null
        }

    fun application(token: String): GrazieKtorApplication? =
        try {
            val verified = verifier.verify(token)
            readApplication(verified)
        } catch (e: JWTVerificationException) {
            null
        } catch (e: JWTDecodeException) {
            null
        }

    private fun setup(app: Application, realm: String, authName: String, reader: (Payload) -> GrazieKtorAuthEntity?) {
        app.authentication {
            jwt(authName) {
                this.realm = realm
                verifier(this@GrazieJWTAuthentication.verifier)
                // The token comes from a custom header rather than Authorization and is wrapped as
                // a Bearer credential so the jwt provider can handle it; a missing header returns
                // null, which leaves the request without a token for this provider.
                authHeader {
                    try {
                        val token = it.request.headers["Grazie-Authenticate-JWT"] ?: return@authHeader null
                        HttpAuthHeader.Single("Bearer", token)
                    } catch (e: ParseException) {
                        null
                    }
                }
                // A null result from the reader makes Ktor reject the credential, while a non-null
                // entity becomes the authenticated principal.
                validate {
                    reader(it.payload)
                }
            }
        }
    }
}
