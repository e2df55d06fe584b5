package ai.grazie.code.research.agents.server

import ai.grazie.cloud.ServiceMetadata
import ai.grazie.code.features.common.completion.samples.CODE_ENGINE_VERSION

/**
 * The research-agents server's name and version, the code engine version.
 */
object AgentServiceMetadata : ServiceMetadata {
    override val serviceName: String = "Agent Service"
    override val version: String get() = CODE_ENGINE_VERSION
}
