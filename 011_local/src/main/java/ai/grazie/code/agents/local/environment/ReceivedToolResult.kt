package ai.grazie.code.agents.local.environment

import ai.grazie.code.agents.core.tools.ToolResult
import ai.jetbrains.code.prompt.message.Message

/** The [content] that the call [id] of [tool] gave; [result] as the tool gave it, when it ran. */
public data class ReceivedToolResult(
    val id: String?,
    val tool: String,
    val content: String,
    val result: ToolResult?,
) {
    public fun toMessage(): Message.Tool.Result = Message.Tool.Result(id, tool, content)
}
