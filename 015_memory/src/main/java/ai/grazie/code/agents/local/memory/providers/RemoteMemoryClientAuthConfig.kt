/*
 * Holds the authentication settings for a remote memory client.
 */
package ai.grazie.code.agents.local.memory.providers

import ai.grazie.model.cloud.AuthType
import ai.grazie.model.cloud.AuthVersion
import kotlinx.serialization.Serializable

/**
 * Both fields have defaults, so a serialized object without them decodes to type User and version
 * V5.
 */
@Serializable
public data class RemoteMemoryClientAuthConfig(
    val type: AuthType = AuthType.User,
    val version: AuthVersion = AuthVersion.V5
)
