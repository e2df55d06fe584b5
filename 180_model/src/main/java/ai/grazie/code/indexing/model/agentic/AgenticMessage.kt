/*
 * Models one conversation turn as user text, assistant text with optional tool calls, or tool
 * results, serialized polymorphically under the given names.
 */
package ai.grazie.code.indexing.model.agentic

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public sealed interface AgenticMessage {
  @Serializable
  @SerialName("user")
  public data class User(val text: String) : AgenticMessage

  /**
   * Missing toolCalls or echo decode to an empty list and null.
   */
  @Serializable
  @SerialName("assistant")
  public data class Assistant(
    val text: String,
    val toolCalls: List<AgenticToolCall> = emptyList(),
    val echo: AgenticEcho? = null,
  ) : AgenticMessage

  @Serializable
  @SerialName("tool_results")
  public data class ToolResults(val results: List<AgenticToolResult>) : AgenticMessage
}
