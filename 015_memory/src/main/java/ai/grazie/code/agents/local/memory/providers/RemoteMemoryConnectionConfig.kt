/*
 * Describes the location of a remote memory service and derives its base URL.
 */
package ai.grazie.code.agents.local.memory.providers

import io.ktor.http.URLProtocol
import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable

@Serializable
public data class RemoteMemoryConnectionConfig(
    @Contextual
    public val protocol: URLProtocol,
    public val host: String,
    public val port: Int
) {
    public val url: String get() = "${protocol.name}://$host:$port"
}
