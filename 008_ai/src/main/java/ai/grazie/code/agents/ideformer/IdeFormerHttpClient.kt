/*
 * Builds the gateway client for IdeFormer calls. A copy of the Ktor client gets a logging plugin
 * that hides the JWT header, and the configured request, connect and socket timeouts are applied
 * to it. The configured auth version then picks either a V5 token wrapper or no auth at all.
 */
package ai.grazie.code.agents.ideformer

import ai.grazie.api.gateway.client.SuspendableAPIGatewayClient
import ai.grazie.client.common.SuspendableHTTPClient
import ai.grazie.client.ktor.GrazieKtorHTTPClient
import ai.grazie.code.agents.ideformer.connection.IdeFormerClientConfig
import ai.grazie.model.auth.GrazieAgent
import ai.grazie.model.auth.v5.AuthData
import ai.grazie.model.cloud.AuthVersion
import ai.grazie.utils.http.JsonKtorHTTPClient

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logging

internal fun ideFormerHttpClient(
    config: IdeFormerClientConfig,
    tokenProvider: JwtTokenProvider,
    baseHttpClient: HttpClient = HttpClient(CIO)
): SuspendableAPIGatewayClient {
    val baseClient: SuspendableHTTPClient = GrazieKtorHTTPClient(
        JsonKtorHTTPClient.withExtendedTimeout(
            baseHttpClient.config {
                install(Logging) {
                    level = LogLevel.NONE
                    logger = IdeFormerHttpClientLogger()
                    // Masks the JWT header, matched case-insensitively, in anything the plugin
                    // logs.
                    sanitizeHeader { it.equals("Grazie-Authenticate-JWT", ignoreCase = true) }
                }
            },
            config.timeout.requestTimeoutMillis,
            config.timeout.connectTimeoutMillis,
            config.timeout.socketTimeoutMillis
        )
    )

    val auth: SuspendableHTTPClient.WithHeaders = when (config.auth.version) {
        AuthVersion.V5 -> {
            // The token is read once here, so later provider changes never reach this client; a
            // null token throws IllegalStateException.
            val token = checkNotNull(tokenProvider.token) { "GRAZIE_TOKEN is not set" }
            val authData = AuthData(
                token = token,
                grazieAgent = GrazieAgent("ideformer-kotlin-client", "dev")
            )

            SuspendableHTTPClient.WithV5(baseClient, authData)
        }

        // No auth data is attached on this branch.
        AuthVersion.None -> object : SuspendableHTTPClient.WithHeaders(baseClient) {}
    }

    return SuspendableAPIGatewayClient(config.url, auth, config.auth.type)
}
