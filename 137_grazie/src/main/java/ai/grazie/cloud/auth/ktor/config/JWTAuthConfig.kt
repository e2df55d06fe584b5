/*
 * Loads the JWT public key from the base64 setting jwt-public-key as raw bytes.
 */
package ai.grazie.cloud.auth.ktor.config

import ai.grazie.cloud.utils.decodeBase64
import tanvd.konfy.ConfigView
import tanvd.konfy.provided

object JWTAuthConfig : ConfigView {
    val public: ByteArray by provided("jwt-public-key") { it: String -> it.decodeBase64() }
}
