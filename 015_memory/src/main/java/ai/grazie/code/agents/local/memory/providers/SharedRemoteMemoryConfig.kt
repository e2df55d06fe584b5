/*
 * Remote memory provider config, serialized under the name "remote", with cross-product as the
 * default scope.
 */
package ai.grazie.code.agents.local.memory.providers

import ai.grazie.code.agents.local.memory.model.MemoryScope
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("remote")
public data class SharedRemoteMemoryConfig(
    public val clientConfig: RemoteMemoryClientConfig,
    override val defaultScope: MemoryScope = MemoryScope.CrossProduct,
) : MemoryProviderConfig {
    /**
     * Derived from the client connection on each read, so it is never serialized as its own field.
     */
    public val serverUrl: String
        get() = clientConfig.connection.url
}
