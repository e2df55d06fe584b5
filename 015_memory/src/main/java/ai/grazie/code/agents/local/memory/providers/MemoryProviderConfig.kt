package ai.grazie.code.agents.local.memory.providers

import ai.grazie.code.agents.local.memory.model.MemoryScope
import kotlinx.serialization.Serializable

/**
 * Sealed, so serialization picks the implementation by its SerialName without runtime
 * registration.
 */
@Serializable
public sealed interface MemoryProviderConfig {
    /**
     * Default memory scope of the provider.
     */
    public val defaultScope: MemoryScope
}
