/*
 * Models an LLM chat request as an ordered list of messages, each a sealed subtype that fixes its
 * own role and gives its text. A chat is made from messages directly or through the Builder, whose
 * calls append in call order.
 */
package ai.grazie.model.llm.chat.v5

import ai.grazie.model.llm.chat.LLMChatRole
import kotlinx.serialization.Serializable

/** The messages of an LLM chat request, in order. */
@Serializable
public data class LLMChat(val messages: List<LLMChatMessage>) {
    public constructor(vararg messages: LLMChatMessage) : this(messages.toList())

    public class Builder {
        private val messages = mutableListOf<LLMChatMessage>()

        public fun system(text: String) {
            messages += LLMChatSystemMessage(text)
        }

        public fun user(text: String) {
            messages += LLMChatUserMessage(text)
        }

        public fun assistant(text: String) {
            messages += LLMChatAssistantMessage(text)
        }

        public fun assistantText(text: String): Unit = assistant(text)

        /** The assistant's call of [functionName] with JSON arguments [content]. */
        public fun assistant(functionName: String, content: String) {
            // Both id and name get functionName, so the result message that function adds for the
            // same name carries a matching id.
            messages += LLMChatAssistantToolCallMessage(functionName, functionName, content)
        }

        /** What the call of [functionName] gave. */
        public fun function(functionName: String, result: String) {
            messages += LLMChatToolResultMessage(functionName, functionName, result)
        }

        // Copies the list, so the builder can keep appending without changing chats already built.
        public fun build(): LLMChat = LLMChat(messages.toList())
    }

    public companion object {
        /**
         * Runs body on a fresh builder, e.g. build { system("Be brief"); user("Hi") } gives a chat
         * of a System message then a User message.
         */
        public fun build(body: Builder.() -> Unit): LLMChat = Builder().apply(body).build()
    }
}

@Serializable
public sealed interface LLMChatMessage {
    public val role: LLMChatRole
    public val text: String
}

@Serializable
public data class LLMChatSystemMessage(override val text: String) : LLMChatMessage {
    override val role: LLMChatRole get() = LLMChatRole.System
}

@Serializable
public data class LLMChatUserMessage(override val text: String) : LLMChatMessage {
    override val role: LLMChatRole get() = LLMChatRole.User
}

@Serializable
public data class LLMChatAssistantMessage(override val text: String) : LLMChatMessage {
    override val role: LLMChatRole get() = LLMChatRole.Assistant
}

/** The assistant's call [id] of the tool [name] with JSON [arguments]. */
@Serializable
public data class LLMChatAssistantToolCallMessage(val id: String, val name: String, val arguments: String) : LLMChatMessage {
    override val role: LLMChatRole get() = LLMChatRole.Assistant
    /**
     * A tool call has no plain text, so its text is the arguments JSON.
     */
    override val text: String get() = arguments
}

/** What the call [id] of the tool [name] gave. */
@Serializable
public data class LLMChatToolResultMessage(val id: String, val name: String, val result: String) : LLMChatMessage {
    override val role: LLMChatRole get() = LLMChatRole.Tool
    /**
     * Its text is the result the tool gave.
     */
    override val text: String get() = result
}
