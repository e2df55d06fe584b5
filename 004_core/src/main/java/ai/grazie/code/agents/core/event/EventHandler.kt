package ai.grazie.code.agents.core.event

import ai.grazie.code.agents.core.tools.Tool
import ai.grazie.code.agents.core.tools.ToolResult
import ai.grazie.code.agents.core.tools.ToolStage

/**
 * Told of what an agent does: tool calls, their results and failures, and the end of the run with
 * its result or error. The handlers of a [parent] are told first.
 */
public class EventHandler private constructor(private val builder: Builder) {
    public constructor(parent: EventHandler? = null, init: Builder.() -> Unit) : this(Builder(parent).apply(init))

    public val toolCallListener: ToolCallListener = ToolCallRelay(builder)
    public val toolResultListener: ToolResultListener = ToolResultRelay(builder)
    public val toolExceptionListener: ToolExceptionListener = ToolExceptionRelay(builder)
    public val toolValidationFailureListener: ToolValidationFailureListener = ToolValidationFailureRelay(builder)

    public suspend fun handleResult(context: AgentHandlerContext, result: String?) {
        builder.parent?.handleResult(context, result)
        builder.resultHandler?.invoke(context, result)
    }

    /** True when a handler took care of [error]; false when it should be thrown on. */
    public suspend fun handleError(context: AgentHandlerContext, error: Throwable): Boolean = errorHandled(context, error) == true

    // Null when no handler is set here or in the parents.
    private suspend fun errorHandled(context: AgentHandlerContext, error: Throwable): Boolean? {
        val results = listOfNotNull(builder.parent?.errorHandled(context, error), builder.errorHandler?.invoke(context, error))
        return if (results.isEmpty()) null else results.all { it }
    }

    public class Builder internal constructor(public val parent: EventHandler?) {
        public var toolCallListener: ToolCallListener? = null
        public var toolResultListener: ToolResultListener? = null
        public var toolExceptionListener: ToolExceptionListener? = null
        public var toolValidationFailureListener: ToolValidationFailureListener? = null
        internal var resultHandler: (suspend AgentHandlerContext.(String?) -> Unit)? = null
        internal var errorHandler: (suspend AgentHandlerContext.(Throwable) -> Boolean)? = null

        public fun onToolCall(listener: suspend (stage: ToolStage, tool: Tool<*, *>, args: Tool.Args) -> Unit) {
            toolCallListener = object : ToolCallListener {
                override suspend fun call(stage: ToolStage, tool: Tool<*, *>, args: Tool.Args) = listener(stage, tool, args)
            }
        }

        public fun onToolResult(listener: suspend (stage: ToolStage, tool: Tool<*, *>, args: Tool.Args, result: ToolResult) -> Unit) {
            toolResultListener = object : ToolResultListener {
                override suspend fun result(stage: ToolStage, tool: Tool<*, *>, args: Tool.Args, toolResult: ToolResult) =
                    listener(stage, tool, args, toolResult)
            }
        }

        public fun onToolFailed(listener: suspend AgentHandlerContext.(stage: ToolStage, tool: Tool<*, *>, args: Tool.Args, error: Exception) -> Unit) {
            toolExceptionListener = object : ToolExceptionListener {
                override suspend fun AgentHandlerContext.handle(stage: ToolStage, tool: Tool<*, *>, args: Tool.Args, error: Exception) =
                    listener(stage, tool, args, error)
            }
        }

        public fun onInvalidToolCall(listener: suspend AgentHandlerContext.(stage: ToolStage, tool: Tool<*, *>, args: Tool.Args, error: String) -> Unit) {
            toolValidationFailureListener = object : ToolValidationFailureListener {
                override suspend fun AgentHandlerContext.handle(stage: ToolStage, tool: Tool<*, *>, args: Tool.Args, error: String) =
                    listener(stage, tool, args, error)
            }
        }

        /** Handles the result of a run that ended well. */
        public fun handleResult(handler: suspend AgentHandlerContext.(result: String?) -> Unit) {
            resultHandler = handler
        }

        /** Handles the error that ended a run; returns whether the error is taken care of. */
        public fun handleError(handler: suspend AgentHandlerContext.(error: Throwable) -> Boolean) {
            errorHandler = handler
        }
    }
}
