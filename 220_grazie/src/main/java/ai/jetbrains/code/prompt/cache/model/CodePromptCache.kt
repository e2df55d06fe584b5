package ai.jetbrains.code.prompt.cache.model

import ai.grazie.code.agents.core.tools.ToolDescriptor
import ai.jetbrains.code.prompt.dsl.Prompt
import ai.jetbrains.code.prompt.message.Message
import kotlinx.serialization.json.Json
import java.security.MessageDigest

/** Keeps the answers to prompts, keyed by the prompt and the tools it was sent with. */
public interface CodePromptCache {
    public suspend fun get(prompt: Prompt, tools: List<ToolDescriptor>): List<Message.Response>?

    public suspend fun put(prompt: Prompt, tools: List<ToolDescriptor>, response: List<Message.Response>)

    public companion object {
        /** A hash of everything that the answer depends on. */
        public fun key(prompt: Prompt, tools: List<ToolDescriptor>): String {
            val text = Json.encodeToString(Prompt.serializer(), prompt) + tools.joinToString { it.toString() }
            return MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
        }
    }
}
