package ai.grazie.code.agents.core.tools

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** What a tool gives back; [toStringDefault] is the text that the LLM receives. */
public interface ToolResult {
    public fun toStringDefault(): String

    @Serializable
    public data class Text(val text: String) : ToolResult {
        public constructor(error: Exception) : this("Error: ${error.message}")

        override fun toStringDefault(): String = text
    }

    /** A result sent to the LLM as JSON, written by its [serializer]. */
    public interface JSONSerializable<T : JSONSerializable<T>> : ToolResult {
        public val serializer: KSerializer<T>

        @Suppress("UNCHECKED_CAST")
        override fun toStringDefault(): String = Json.encodeToString(serializer, this as T)
    }

    public interface ToXML : ToolResult {
        public fun toXML(): String
    }

    public interface ToMarkdown : ToolResult {
        public fun toMarkdown(): String
    }
}
