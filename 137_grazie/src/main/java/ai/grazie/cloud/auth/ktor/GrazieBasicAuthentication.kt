/*
 * Registers a named basic-auth provider that checks credentials against a hashed user table
 * supplied by a subclass; setup must run on the application before the provider exists.
 */
package ai.grazie.cloud.auth.ktor

import io.ktor.server.application.Application
import io.ktor.server.auth.UserHashedTableAuth
import io.ktor.server.auth.authentication
import io.ktor.server.auth.basic
import io.ktor.util.getDigestFunction

abstract class GrazieBasicAuthentication(salt: String) {
    protected abstract val hashedUserTable: UserHashedTableAuth

    abstract val authName: String
    /** Salts each value with the provided salt followed by the value's length */
    val digestFunction: (String) -> ByteArray = getDigestFunction("SHA-256") { salt + it.length }

    fun setup(application: Application, realm: String) {
        application.authentication {
            basic(authName) {
                this.realm = realm
                // Credentials matching the table yield a principal; anything else yields null,
                // which basic auth treats as failure.
                validate { hashedUserTable.authenticate(it) }
            }
        }
    }
}
