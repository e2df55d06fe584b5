/*
 * Builds an AgentSystemPrompt from one of three sources: a literal string, a classpath resource or
 * a registry entry. The string and registry paths wrap their text directly. The resource path
 * reads bytes through a class loader, decodes them as UTF-8 and parses them with the prompt's JSON
 * serializer, so the file must hold a quoted JSON string, not raw text.
 */
package ai.grazie.code.agents.ideformer.model.agent

import ai.grazie.code.agents.ideformer.registry.GlobalAgentToolsRegistry
import java.io.FileNotFoundException
import kotlinx.serialization.json.Json

public object AgentSystemPromptProvider {
    @Deprecated(
        message = "Writing prompts in code is good for fast experiments, " +
            "but for production purposes this method is not recommended. " +
            "Please, contribute to `GlobalAgentToolsRegistry.Prompts` here: " +
            "https://repo.example/code-agents/code-agents-tools-registry " +
            "and then feel free to use `fromRegistry` method.",
        level = DeprecationLevel.WARNING
    )
    public fun fromString(prompt: String): AgentSystemPrompt {
        return AgentSystemPrompt(prompt)
    }

    @Deprecated(
        message = "Writing prompts in local resources is good for fast experiments, " +
            "but for production purposes this method is not recommended. " +
            "Please, contribute to `GlobalAgentToolsRegistry.Prompts` here: " +
            "https://repo.example/code-agents/code-agents-tools-registry " +
            "and then feel free to use `fromRegistry` method.",
        level = DeprecationLevel.WARNING
    )
    public fun fromResources(path: String): AgentSystemPrompt {
        return kotlin.run {
            // The anonymous object only supplies a class loader, and the path is resolved against
            // the classpath root through it.
            val url = object {}.javaClass.classLoader.getResource(path)
            if (url == null) {
                // A missing resource raises FileNotFoundException with no message.
                throw FileNotFoundException()
            } else {
                // Returns the bytes from the run block only, and they then flow into the UTF-8
                // decode.
                return@run url.readBytes()
            }
        }.let { bytes ->
            String(bytes, Charsets.UTF_8)
        }.let { prompt ->
            Json.decodeFromString(AgentSystemPrompt.Serializer, prompt)
        }
    }

    /**
     * No file or JSON step runs here, because the registry entry already holds its prompt text.
     */
    public fun fromRegistry(prompt: GlobalAgentToolsRegistry.Prompts): AgentSystemPrompt {
        return AgentSystemPrompt(prompt.promptText)
    }
}
