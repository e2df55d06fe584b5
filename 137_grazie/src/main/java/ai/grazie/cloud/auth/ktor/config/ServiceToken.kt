/*
 * Wraps the config's token string in a new AuthServiceToken on each access.
 */
package ai.grazie.cloud.auth.ktor.config

import ai.grazie.cloud.config.ServiceConfig
import ai.grazie.model.auth.v5.AuthServiceToken

val ServiceConfig.token: AuthServiceToken
    get() = AuthServiceToken(tokenString)
