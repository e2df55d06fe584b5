package ai.grazie.model.auth.v5

import ai.grazie.model.auth.GrazieAgent

/**
 * What a client sends with each call: its sign-in token [jwt] and the [agent] it runs as.
 */
data class AuthData(val jwt: String, val agent: GrazieAgent)

/**
 * The token a service signs its own calls with.
 */
@JvmInline
value class AuthServiceToken(val token: String)
