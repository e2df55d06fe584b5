/*
 * Stand-in for the AI platform client library's ktor HTTP client (outside code that cannot be
 * had): only the instances that callers name. Gateway requests made through it are answered by
 * the in-process LLM service stand-in, so it sends nothing itself.
 */
package ai.grazie.client.ktor

import ai.grazie.utils.http.JsonKtorHTTPClient

public class GrazieKtorHTTPClient private constructor(public val timeoutMillis: Long) {
    /** Sends through [client], a JSON client over a configured ktor client. */
    public constructor(client: JsonKtorHTTPClient) : this(10_000)

    public object Client {
        public val default: GrazieKtorHTTPClient = GrazieKtorHTTPClient(10_000)
        public val withOneMinuteTimeout: GrazieKtorHTTPClient = GrazieKtorHTTPClient(60_000)
    }

    public companion object {
        public val default: GrazieKtorHTTPClient get() = Client.default
    }
}
