package ai.grazie.code.agents.ideformer.connection.client

import ai.grazie.code.agents.ideformer.connection.IdeFormerClientConfig
import ai.grazie.code.agents.ideformer.serialization.ideFormerJsonConfig
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpSend
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.plugins.plugin
import io.ktor.http.HttpHeaders
import io.ktor.serialization.kotlinx.json.json

/**
 * Creates an [HttpClient] that communicates with the specified [config]. The [baseClient] is intended to be injected
 * with a [HttpClientEngine][io.ktor.client.engine.HttpClientEngine] specific to an application that will make requests
 * to the IDE.
 */
public fun ideFormerHttpClient(config: IdeFormerClientConfig, baseClient: HttpClient): HttpClient {
    // config builds a new client on baseClient's engine; baseClient keeps its own plugins
    // unchanged.
    val client = baseClient.config {
        install(Logging) {
            // Full request/response logging only when the logger has debug enabled.
            level = if (IdeFormerHttpClientLogger.logger.isDebugEnabled()) {
                LogLevel.ALL
            } else {
                LogLevel.NONE
            }
            logger = IdeFormerHttpClientLogger()

            // These safekeeping headers could be sent or received at some point.
            sanitizeHeader {
                // Both headers are masked in logs. Names are compared ignoring case, as HTTP
                // header names are case-insensitive.
                it.equals("Grazie-Authenticate-JWT", ignoreCase = true) ||
                    it.equals(HttpHeaders.Authorization, ignoreCase = true)
            }
        }

        install(HttpTimeout) {
            connectTimeoutMillis = config.timeout.connectTimeoutMillis
            requestTimeoutMillis = config.timeout.requestTimeoutMillis
            socketTimeoutMillis = config.timeout.socketTimeoutMillis
        }

        install(ContentNegotiation) {
            json(ideFormerJsonConfig)
        }

        // Requests with relative URLs are sent to the configured protocol, host and port.
        defaultRequest {
            url {
                protocol = config.connection.protocol
                host = config.connection.host
                port = config.connection.port
            }
        }
    }

    // The provider is called on every send, so a changed token is used without rebuilding the
    // client. With no provider, requests go out with no Authorization header.
    client.plugin(HttpSend).intercept { request ->
        config.connection.localAuthTokenProvider?.let { localAuthTokenProvider ->
            request.headers.append(
                HttpHeaders.Authorization,
                "Basic ${localAuthTokenProvider()}"
            )
        }
        execute(request)
    }

    return client
}
