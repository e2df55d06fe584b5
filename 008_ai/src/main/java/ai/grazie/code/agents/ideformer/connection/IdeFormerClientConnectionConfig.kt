package ai.grazie.code.agents.ideformer.connection

import io.ktor.http.URLProtocol

/**
 * @param protocol protocol of the IdeFormer client
 * @param host host of the IdeFormer client
 * @param port port of the IdeFormer client
 */
class IdeFormerClientConnectionConfig(
    val protocol: URLProtocol,
    val host: String,
    val port: Int,
)
