/*
 * Pairs a platform server choice with an authentication type as a serializable value, and provides
 * a shared default instance.
 */
package ai.grazie.code.indexing.types

import ai.grazie.model.cloud.AuthType
import kotlinx.serialization.Serializable

@Serializable
data class GraziePlatformEnvironment(
    val endpoint: GraziePlatformServer,
    val authType: AuthType
) {
    enum class GraziePlatformServer {
        PRODUCTION,
        STAGING
    }

    companion object {
        /**
         * Defaults to STAGING with user authentication, so PRODUCTION needs an explicitly built
         * instance.
         */
        val default: GraziePlatformEnvironment = GraziePlatformEnvironment(
            endpoint = GraziePlatformServer.STAGING,
            authType = AuthType.User
        )
    }
}
