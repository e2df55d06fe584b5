/*
 * Stand-in for the AI platform client library's JSON HTTP client (outside code that cannot be had):
 * only the members that the project calls. It holds the configured ktor client and the setup of
 * each request; the gateway requests made through it are answered by the in-process LLM service
 * stand-in, so it sends nothing itself.
 */
package ai.grazie.utils.http

import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType

public class JsonKtorHTTPClient(
    public val base: HttpClient,
    public val requestSetup: (HttpRequestBuilder) -> Unit = DefaultHttpClientRequestSetup,
) {
    /** A response with status [code], its [headers] and its body as the [message]. */
    public class KtorHttpException(public val code: Int, public val headers: Headers, message: String?) : Exception(message)
}

/** Sends and accepts JSON. */
public object DefaultHttpClientRequestSetup : (HttpRequestBuilder) -> Unit {
    override fun invoke(request: HttpRequestBuilder) {
        request.contentType(ContentType.Application.Json)
        request.headers.append(HttpHeaders.Accept, ContentType.Application.Json.toString())
    }
}
