package ai.jetbrains.code.prompt.message

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/**
 * A message of a prompt: what was sent to the LLM ([Request]) or what it answered ([Response]).
 */
@Serializable
public sealed interface Message {
    public val content: String
    public val role: Role

    public enum class Role { System, User, Assistant, Tool }

    @Serializable
    public sealed interface Request : Message

    @Serializable
    public sealed interface Response : Message

    @Serializable
    public data class System(override val content: String) : Request {
        override val role: Role get() = Role.System
    }

    @Serializable
    public data class User(override val content: String) : Request {
        override val role: Role get() = Role.User
    }

    /** A text answer of the LLM; [finishReason] as the service reported it, if it did. */
    @Serializable
    public data class Assistant(override val content: String, val finishReason: String? = null) : Response {
        override val role: Role get() = Role.Assistant
    }

    @Serializable
    public sealed interface Tool : Message {
        /** Joins a call to its result. */
        public val id: String?
        public val tool: String
        override val role: Role get() = Role.Tool

        /** A call of [tool] that the LLM asks for, with its arguments as JSON [content]. */
        @Serializable
        public data class Call(override val id: String?, override val tool: String, override val content: String) : Tool, Response {
            public val contentJson: JsonObject get() = Json.parseToJsonElement(content).jsonObject
        }

        /** The [content] that the call [id] of [tool] gave. */
        @Serializable
        public data class Result(override val id: String?, override val tool: String, override val content: String) : Tool, Request
    }
}
