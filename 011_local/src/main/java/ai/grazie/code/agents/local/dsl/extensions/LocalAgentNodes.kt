package ai.grazie.code.agents.local.dsl.extensions

import ai.grazie.code.agents.local.dsl.builders.LocalAgentNodeDelegate
import ai.grazie.code.agents.local.dsl.builders.LocalAgentStageBuilder
import ai.grazie.code.agents.local.environment.ReceivedToolResult
import ai.jetbrains.code.prompt.message.Message

/** Sends the stage input to the LLM as the user's message; yields the LLM's answer. */
public fun LocalAgentStageBuilder.nodeLLMSendStageInput(name: String? = null): LocalAgentNodeDelegate<Unit, Message.Response> =
    node(name) {
        llm.writeSession {
            // The user message is appended first, so the request includes it.
            updatePrompt { user(stageInput) }
            requestLLM()
        }
    }

/** Sends the stage input to the LLM as the user's message; yields all its answers: text and tool calls. */
public fun LocalAgentStageBuilder.nodeLLMSendStageInputMultiple(name: String? = null): LocalAgentNodeDelegate<Unit, List<Message.Response>> =
    node(name) {
        llm.writeSession {
            updatePrompt { user(stageInput) }
            requestLLMMultiple()
        }
    }

/** Runs a tool call in the environment. */
public fun LocalAgentStageBuilder.nodeExecuteTool(name: String? = null): LocalAgentNodeDelegate<Message.Tool.Call, Message.Tool.Result> =
    node(name) { call -> environment.executeTool(call).toMessage() }

/** Runs the tool calls of one turn in the environment. */
public fun LocalAgentStageBuilder.nodeExecuteMultipleTools(name: String? = null): LocalAgentNodeDelegate<List<Message.Tool.Call>, List<ReceivedToolResult>> =
    node(name) { calls -> environment.executeTools(calls) }

/** Sends a tool result to the LLM; yields its answer. */
public fun LocalAgentStageBuilder.nodeLLMSendToolResult(name: String? = null): LocalAgentNodeDelegate<Message.Tool.Result, Message.Response> =
    node(name) { toolResult ->
        llm.writeSession {
            updatePrompt { tool { result(toolResult) } }
            requestLLM()
        }
    }

/** Sends the results of a turn's tool calls to the LLM; yields all its answers. */
public fun LocalAgentStageBuilder.nodeLLMSendMultipleToolResults(name: String? = null): LocalAgentNodeDelegate<List<ReceivedToolResult>, List<Message.Response>> =
    node(name) { results ->
        llm.writeSession {
            updatePrompt { tool { results.forEach { result(it.toMessage()) } } }
            requestLLMMultiple()
        }
    }

/**
 * Compresses the history with [strategy] and passes its input on. Tool calls at the end of the
 * history that have no results yet are kept after the compressed history, for their results.
 */
public fun <T> LocalAgentStageBuilder.nodeLLMCompressHistory(
    name: String? = null,
    strategy: HistoryCompressionStrategy = HistoryCompressionStrategy.WholeHistory,
    preserveMemory: Boolean = true,
): LocalAgentNodeDelegate<T, T> = node(name) { input ->
    llm.writeSession {
        val pending = prompt.messages.takeLastWhile { it is Message.Tool.Call }
        rewritePrompt { it.withMessages { messages -> messages.dropLast(pending.size) } }
        strategy.compress(this, preserveMemory)
        updatePrompt { messages(pending) }
    }
    input
}
