/*
 * Drives one agent conversation as a loop of messages: the engine answers each message with the
 * agent's next step. run turns every tool call into a result message until a final message
 * arrives. executeTool looks up the tool, decodes the arguments and runs the tool while reporting
 * to the event handler's listeners. Every failure except cancellation becomes result text for the
 * model. Subclasses only decide how the first message is built.
 */
package ai.grazie.code.agents.core

import ai.grazie.code.agents.core.engine.AIAgentsEngine
import ai.grazie.code.agents.core.event.AgentHandlerContext
import ai.grazie.code.agents.core.event.EventHandler
import ai.grazie.code.agents.core.exception.UnexpectedServerException
import ai.grazie.code.agents.core.model.agent.AIAgent
import ai.grazie.code.agents.core.model.agent.AIAgentConfig
import ai.grazie.code.agents.core.model.message.AgentErrorToEnvironmentMessage
import ai.grazie.code.agents.core.model.message.AgentTerminationToEnvironmentMessage
import ai.grazie.code.agents.core.model.message.AgentToolCallMultipleToEnvironmentMessage
import ai.grazie.code.agents.core.model.message.AgentToolCallSingleToEnvironmentMessage
import ai.grazie.code.agents.core.model.message.AgentToolCallToEnvironmentContent
import ai.grazie.code.agents.core.model.message.EnvironmentInitializeToAgentMessage
import ai.grazie.code.agents.core.model.message.EnvironmentToolResultContent
import ai.grazie.code.agents.core.model.message.EnvironmentToolResultMultipleToAgentMessage
import ai.grazie.code.agents.core.model.message.EnvironmentToolResultSingleToAgentMessage
import ai.grazie.code.agents.core.tools.ToolException
import ai.grazie.code.agents.core.tools.ToolRegistry
import ai.jetbrains.code.prompt.text.TextContentBuilder
import ai.jetbrains.code.prompt.text.text
import kotlinx.coroutines.CancellationException

/**
 * The environment side of an agent run: it starts [agent] on an [engine], runs the tools that the
 * agent calls from [toolRegistry] and sends their results back, until the agent ends with a result
 * or an error, which go to the [eventHandler] like every tool call, result and failure.
 */
public abstract class AgentRunner(
    private val engine: AIAgentsEngine,
    private val toolRegistry: ToolRegistry,
    private val agent: AIAgent,
    private val eventHandler: EventHandler,
    protected val agentConfig: AIAgentConfig,
) {
    /**
     * Builds the first message from the agent, the user text, the config and the registry; run
     * calls it once per run.
     */
    protected abstract fun initializeMessage(
        agent: AIAgent,
        message: String,
        config: AIAgentConfig,
        toolRegistry: ToolRegistry,
    ): EnvironmentInitializeToAgentMessage

    /** Runs the agent on the text that [build] writes. */
    public suspend fun run(build: TextContentBuilder.() -> Unit): Unit = run(text(build))

    /** Runs the agent on the user's [message]; an error that no handler takes care of is thrown. */
    public suspend fun run(message: String) {
        // One context per run, passed to every handler and listener call within it.
        val context = AgentHandlerContext(agent.id)
        var reply = engine.initializeAgent(initializeMessage(agent, message, agentConfig, toolRegistry))
        while (true) {
            // Each tool call is answered with its results, and the engine's answer becomes the
            // next reply, so the loop ends only through the return or throw in the last two
            // branches.
            reply = when (reply) {
                is AgentToolCallSingleToEnvironmentMessage ->
                    engine.sendToAgent(EnvironmentToolResultSingleToAgentMessage(reply.sessionUuid, executeTool(context, reply.content)))

                is AgentToolCallMultipleToEnvironmentMessage ->
                    engine.sendToAgent(EnvironmentToolResultMultipleToAgentMessage(reply.sessionUuid, reply.content.map { executeTool(context, it) }))

                is AgentTerminationToEnvironmentMessage -> return eventHandler.handleResult(context, reply.result)

                is AgentErrorToEnvironmentMessage -> {
                    // When handleError returns true the run ends normally; otherwise the wrapped
                    // error reaches the caller.
                    val error = UnexpectedServerException(reply.error.message)
                    if (!eventHandler.handleError(context, error)) throw error
                    return
                }
            }
        }
    }

    /** Runs one call; the LLM is told of a failure in the result text. */
    private suspend fun executeTool(context: AgentHandlerContext, call: AgentToolCallToEnvironmentContent): EnvironmentToolResultContent {
        // Every result carries the call's id, tool name and agent id; toolResult stays null for
        // failures.
        fun result(message: String, toolResult: ai.grazie.code.agents.core.tools.ToolResult? = null) =
            EnvironmentToolResultContent(call.toolCallId, call.toolName, call.agentId, message, toolResult)

        // An unknown tool, like undecodable arguments below, returns text without calling any
        // listener.
        val stage = toolRegistry.getStageByToolOrNull(call.toolName) ?: return result("Tool \"${call.toolName}\" is not available")
        // The stage was found by this tool name, so the !! assumes that it holds the tool.
        val tool = stage.getToolOrNull(call.toolName)!!
        val args = try {
            tool.decodeArgs(call.toolArgs)
        } catch (e: Exception) {
            return result("Invalid arguments of tool \"${call.toolName}\": ${e.message}")
        }

        // The call listener runs before execution, so it also fires for calls that then fail.
        eventHandler.toolCallListener.call(stage, tool, args)
        return try {
            val toolResult = tool.executeUnsafe(args)
            eventHandler.toolResultListener.result(stage, tool, args, toolResult)
            result(toolResult.toStringDefault(), toolResult)
        } catch (e: CancellationException) {
            throw e
        } catch (e: ToolException.ValidationFailure) {
            with(eventHandler.toolValidationFailureListener) { context.handle(stage, tool, args, e.message) }
            result("Invalid call of tool \"${call.toolName}\": ${e.message}")
        } catch (e: Exception) {
            with(eventHandler.toolExceptionListener) { context.handle(stage, tool, args, e) }
            result("Tool \"${call.toolName}\" failed: ${e.message}")
        }
    }
}
