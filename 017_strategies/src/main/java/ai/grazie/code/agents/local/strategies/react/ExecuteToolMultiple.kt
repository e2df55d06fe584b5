/*
 * Runs every call through the environment one after another, then appends any prefill messages to
 * the prompt and returns the results in call order.
 */
package ai.grazie.code.agents.local.strategies.react

import ai.koog.agents.core.agent.context.AIAgentGraphContextBase
import ai.grazie.code.agents.local.environment.ReceivedToolResult
import ai.jetbrains.code.prompt.message.Message

/**
 * Executes multiple tools with optional [config]'s prefill logic.
 */
internal suspend fun executeToolMultiple(
    config: ReActStrategy.Config,
    context: AIAgentGraphContextBase,
    calls: List<Message.Tool.Call>,
): List<ReceivedToolResult> {
    val results = calls.map { call ->
        call to context.environment.executeTool(call)
    }

    // Messages are collected in a read session, which provides the current prompt; no prefill or
    // hook yields an empty list.
    val additionalMessages = context.llm.readSession {
        results.flatMap { (call, result) ->
            config.prefill?.onToolCall?.invoke(context.environment, prompt, call, result) ?: emptyList()
        }
    }
    context.llm.writeSession {
        updatePrompt {
            additionalMessages.forEach { message(it) }
        }
    }

    // Drops the paired calls, keeping the input order.
    return results.map { it.second }
}
