/*
 * Loads an agent system prompt from a classpath resource by decoding its JSON with the prompt's
 * own serializer.
 */
package ai.grazie.code.agents.ideformer.model.agent

import ai.grazie.code.agents.core.model.agent.AgentSystemPrompt
import ai.grazie.code.agents.core.model.agent.AgentSystemPromptProvider
import java.io.FileNotFoundException
import kotlin.io.readBytes
import kotlinx.serialization.json.Json

/**
 * The WARNING level only flags call sites, which still compile.
 */
@Deprecated(
    "Writing prompts in local resources is good for fast experiments, " +
        "but for production purposes this method is not recommended. " +
        "Please, contribute to `GlobalAgentToolsRegistry.Prompts` here: https://git.example/platform/tools-registry " +
        "and then feel free to use `fromRegistry` method.",
    level = DeprecationLevel.WARNING
)
/**
 * The class loader resolves the path from the classpath root. A missing resource gives null, which
 * becomes a FileNotFoundException with no message. The bytes are read as UTF-8 text.
 */
fun AgentSystemPromptProvider.fromResources(path: String): AgentSystemPrompt = object {}.javaClass.classLoader.getResource(path)
    ?.let { Json.decodeFromString(AgentSystemPrompt.Serializer, String(it.readBytes())) }
    ?: throw FileNotFoundException()
