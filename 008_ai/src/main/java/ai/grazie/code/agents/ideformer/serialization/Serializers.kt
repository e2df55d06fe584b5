/*
 * Registers the agent-config serializer contextually and exposes a shared Json instance.
 */
package ai.grazie.code.agents.ideformer.serialization

import ai.grazie.code.agents.ideformer.model.agent.IdeFormerAgentConfig
import kotlinx.serialization.json.Json
import kotlinx.serialization.modules.SerializersModule

val module = SerializersModule {
    contextual(IdeFormerAgentConfig::class, AgentConfigSerializer)
}

val Json = Json {
    encodeDefaults = true
    // Null properties are omitted, while defaults are still written.
    explicitNulls = false
    ignoreUnknownKeys = true
    serializersModule = module
}
