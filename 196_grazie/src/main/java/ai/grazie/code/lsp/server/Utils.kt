/*
 * Defines the one HTTP stack shared by every feature client: a CIO Ktor client with ten-second
 * timeouts and a plugin that logs and rejects responses, wrapped for JSON requests. It also adds a
 * helper that runs a token-using action and clears the provider's token on an unauthorized error.
 */
package ai.grazie.code.lsp.server

import ai.grazie.client.ktor.GrazieKtorHTTPClient
import ai.grazie.code.lsp.server.features.AiBackendHTTPException
import ai.grazie.code.lsp.server.server.JwtTokenProvider
import ai.grazie.model.cloud.exceptions.HTTPStatusException
import ai.grazie.utils.http.DefaultHttpClientRequestSetup
import ai.grazie.utils.http.JsonKtorHTTPClient
import ai.grazie.utils.mpp.LoggerFactory
import ai.grazie.utils.mpp.MPPLogger

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.api.ClientPlugin
import io.ktor.client.plugins.api.createClientPlugin
import io.ktor.http.HttpStatusCode

import kotlinx.coroutines.CoroutineScope

private val lspLogger: MPPLogger = LoggerFactory.create("ai.grazie.code.lsp.server")

// Logs status and trace id of every response and fails on anything but 200 OK
private val responseDebugPlugin: ClientPlugin<Unit> =
    createClientPlugin("ResponseDebugPlugin") {
        onResponse { response ->
            val traceId = response.headers["grazie-trace-id"]
            val status = response.status
            lspLogger.info { "status = ${status.value} (${status.description})" }
            lspLogger.info { "traceId = $traceId" }
            // The status is compared exactly, so other 2xx codes such as 204 also throw, carrying
            // the code and a trace id that may be null.
            if (status != HttpStatusCode.OK) {
                throw AiBackendHTTPException(status.value, traceId)
            }
        }
    }

private val httpClientWithHeaderPlugin: HttpClient = HttpClient(CIO) {
    // Request, connect and socket phases each get 10000 ms, so a stalled backend call fails after
    // ten seconds.
    install(HttpTimeout) {
        requestTimeoutMillis = 10000L
        connectTimeoutMillis = 10000L
        socketTimeoutMillis = 10000L
    }
    install(responseDebugPlugin)
}

internal val grazieKtorHTTPClientWithHeaderPlugin: GrazieKtorHTTPClient = GrazieKtorHTTPClient(
    JsonKtorHTTPClient(
        base = httpClientWithHeaderPlugin,
        requestSetup = DefaultHttpClientRequestSetup
    )
)

// Drops the cached token when the backend rejects it as unauthorized
suspend fun JwtTokenProvider.runWithToken(
    coroutineScope: CoroutineScope,
    action: suspend CoroutineScope.() -> Unit
) {
    // Other exceptions propagate unchanged; after invalidation the unauthorized error is
    // swallowed, so the caller sees a normal return.
    try {
        action.invoke(coroutineScope)
    } catch (e: HTTPStatusException.Unauthorized) {
        invalidate()
    }
}
