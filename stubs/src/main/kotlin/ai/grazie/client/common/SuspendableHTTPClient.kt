/*
 * Stand-in for the AI platform client library's HTTP client (outside code that cannot be had).
 * No request leaves the process: it only carries the sign-in token to the in-process LLM service
 * stand-in (see ai.grazie.api.gateway.client.LLMServiceStandIn).
 */
package ai.grazie.client.common

/** Carries the sign-in token of the requests made through it. */
public interface SuspendableHTTPClient {
    /** The JWT sent with each request, or null when there is none. */
    public val token: String?
}
