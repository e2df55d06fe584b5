package ai.grazie.code.agents.ideformer.connection

import io.ktor.http.URLBuilder

/**
 * @param connection connection configuration
 * @param auth authorization configuration
 * @param timeout timeout configuration
 */
class IdeFormerClientConfig(
    val connection: IdeFormerClientConnectionConfig,
    val auth: IdeFormerClientAuthConfig = IdeFormerClientAuthConfig(),
    val timeout: IdeFormerConnectionTimeoutConfig = IdeFormerConnectionTimeoutConfig(),
) {
    /**
     * Built once at construction from protocol, host and port only, so the resulting base URL has
     * no path or query.
     */
    val url: String = URLBuilder(
        protocol = connection.protocol,
        host = connection.host,
        port = connection.port,
    ).buildString()
}
