/*
 * Stand-in for the AI platform client library's HTTP client (outside code that cannot be had).
 * No request leaves the process: it only carries the sign-in token to the in-process LLM service
 * stand-in (see ai.grazie.api.gateway.client.LLMServiceStandIn).
 */
package ai.grazie.client.common

import ai.grazie.client.ktor.GrazieKtorHTTPClient
import ai.grazie.model.auth.v5.AuthData

/** Carries the sign-in token of the requests made through it. */
public interface SuspendableHTTPClient {
    /** The JWT sent with each request, or null when there is none. */
    public val token: String?

    /** Signs requests in with [auth] (version 5 sign-in), sending them through [base]. */
    public class WithV5(public val base: GrazieKtorHTTPClient = GrazieKtorHTTPClient.default, public val auth: AuthData? = null) : SuspendableHTTPClient {
        override val token: String? get() = auth?.jwt
    }
}
