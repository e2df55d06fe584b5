/*
 * Holds settings for a memory provider that keeps its data in a local storage directory.
 */
package ai.grazie.code.agents.local.memory.providers

import ai.grazie.code.agents.local.memory.model.MemoryScope
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serialized with the type tag "local"; defaultScope is CrossProduct when omitted.
 */
@Serializable
@SerialName("local")
public data class LocalMemoryConfig(
    val storageDirectory: String,
    override val defaultScope: MemoryScope = MemoryScope.CrossProduct
) : MemoryProviderConfig
