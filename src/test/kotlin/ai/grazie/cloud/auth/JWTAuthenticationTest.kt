/*
 * Checks that the JWT authentication accepts a user token only when three things hold: the RSA key
 * whose Base64 public half the configuration serves signed it, it has the expected subject, and it
 * carries the user claims. It also checks that an application token is accepted only with a
 * license claim. The global config provider is set before the authentication object is taken.
 */
package ai.grazie.cloud.auth

import ai.grazie.cloud.auth.ktor.GrazieJWTAuthentication
import ai.grazie.license.LicenseID
import ai.grazie.model.auth.GrazieUserState
import ai.grazie.utils.mpp.UUID
import com.auth0.jwt.JWT
import com.auth0.jwt.JWTCreator
import com.auth0.jwt.algorithms.Algorithm
import tanvd.konfy.GlobalKonfy
import tanvd.konfy.TextConfigProvider
import java.security.KeyPairGenerator
import java.security.interfaces.RSAPrivateKey
import java.util.Base64
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class JWTAuthenticationTest {
    /**
     * Each call makes a fresh 2048-bit RSA pair, so the second call, in the wrong-key check,
     * yields a key the configuration does not serve.
     */
    private fun keys() = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.genKeyPair()

    @Test
    fun `tokens are accepted only when signed by the configured key with every required claim`() {
        val keys = keys()
        // Answers only "jwt-public-key", with the X.509-encoded public key in Base64; every other
        // key reads as null.
        GlobalKonfy.provider = TextConfigProvider { key ->
            if (key == "jwt-public-key") Base64.getEncoder().encodeToString(keys.public.encoded) else null
        }
        // The defaults give an accepted token, so each negative case changes exactly one thing:
        // the key, the subject or the claims.
        fun token(private: RSAPrivateKey = keys.private as RSAPrivateKey, subject: String = "Grazie Authentication", claims: JWTCreator.Builder.() -> Unit) =
            JWT.create().withSubject(subject).apply(claims).sign(Algorithm.RSA512(null, private))

        val uid = UUID.random().text
        val userClaims: JWTCreator.Builder.() -> Unit = {
            withClaim("uid", uid)
            withClaim("registration_date", 1_700_000_000_000L)
            withClaim("user_state", "domestic")
            withClaim("license", "L-1")
        }
        val auth = GrazieJWTAuthentication.default
        val user = auth.user(token(claims = userClaims))!!
        assertEquals(Triple(uid, GrazieUserState.Domestic, LicenseID("L-1")), Triple(user.uid, user.state, user.license))

        assertNull(auth.user(token(private = keys().private as RSAPrivateKey, claims = userClaims)))
        assertNull(auth.user(token(subject = "someone else", claims = userClaims)))
        // Without a license claim the application token is rejected; the next line adds "L-2" and
        // gets it back.
        assertNull(auth.application(token { withClaim("uid", uid); withClaim("type", "ide") }))
        assertEquals(LicenseID("L-2"), auth.application(token { withClaim("uid", uid); withClaim("type", "ide"); withClaim("license", "L-2") })!!.license)
    }
}
