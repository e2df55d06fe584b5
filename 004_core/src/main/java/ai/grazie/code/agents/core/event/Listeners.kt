package ai.grazie.code.agents.core.event

import ai.grazie.code.agents.core.tools.Tool
import ai.grazie.code.agents.core.tools.ToolResult
import ai.grazie.code.agents.core.tools.ToolStage

/** Told of each tool call, before the tool runs. */
public interface ToolCallListener {
    public suspend fun call(stage: ToolStage, tool: Tool<*, *>, args: Tool.Args)
}

/** Told of each result that a tool gave. */
public interface ToolResultListener {
    public suspend fun result(stage: ToolStage, tool: Tool<*, *>, args: Tool.Args, toolResult: ToolResult)
}

/** Told of each tool that failed with [error]. */
public interface ToolExceptionListener {
    public suspend fun AgentHandlerContext.handle(stage: ToolStage, tool: Tool<*, *>, args: Tool.Args, error: Exception)
}

/** Told of each tool call whose arguments the tool rejected, with the reason [error]. */
public interface ToolValidationFailureListener {
    public suspend fun AgentHandlerContext.handle(stage: ToolStage, tool: Tool<*, *>, args: Tool.Args, error: String)
}

/** The agent run that an event belongs to. */
public class AgentHandlerContext(public val strategyName: String)
