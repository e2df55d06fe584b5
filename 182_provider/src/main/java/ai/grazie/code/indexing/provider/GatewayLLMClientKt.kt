/*
 * Wraps a token as the JWT in AuthData, paired with a fixed agent name and version.
 */
package ai.grazie.code.indexing.provider

import ai.grazie.model.auth.GrazieAgent
import ai.grazie.model.auth.v5.AuthData

/**
 * The token is passed through unchecked, so an empty string goes in unchanged.
 */
internal fun appAuthData(grazieToken: String): AuthData = AuthData(
    jwt = grazieToken,
    agent = GrazieAgent(name = "grazie-embedding-app", version = "dev")
)
