/*
 * Wires one agent stage into a ReAct loop. Input goes to the model; an answer ends the stage,
 * while tool calls are executed and their results are sent back to the model until it answers. The
 * config decides whether the model may request parallel tool calls, and whether tool results may
 * pass through a history-compression node.
 */
package ai.grazie.code.agents.local.strategies.react

import ai.grazie.code.agents.local.dsl.builders.LocalAgentStageBuilder
import ai.grazie.code.agents.local.dsl.builders.forwardTo
import ai.grazie.code.agents.local.dsl.builders.node
import ai.grazie.code.agents.local.dsl.extensions.nodeLLMCompressHistory
import ai.grazie.code.agents.local.dsl.extensions.nodeLLMSendMultipleToolResults
import ai.grazie.code.agents.local.dsl.extensions.onAssistantMessage
import ai.grazie.code.agents.local.dsl.extensions.onMultipleToolCalls
import ai.grazie.code.agents.local.environment.ReceivedToolResult
import ai.jetbrains.code.prompt.message.Message

/**
 * Acts as a function applied to a stage builder, so that it can be passed wherever a
 * stage-building lambda is expected.
 */
internal class ReActStageConfigurer(
    private val config: ReActStrategy.Config
) : (LocalAgentStageBuilder) -> Unit {

    override fun invoke(stage: LocalAgentStageBuilder) {
        val nodeSendInput by stage.node<Unit, List<Message.Response>> {
            llm.sendMultipleToolsAndMultipleAssistantMessages(config.useParallelToolCalls)
        }

        val nodeSendToolResult by stage.nodeLLMSendMultipleToolResults()

        // Executes every call from one response together and yields one result list for the
        // send-results node.
        val nodeExecuteToolMultiple by stage.node<List<Message.Tool.Call>, List<ReceivedToolResult>> { toolCalls ->
            environment.executeTools(toolCalls)
        }

        stage.edge(forwardTo(stage.nodeStart, nodeSendInput))
        // Only a response of exactly one assistant message becomes the stage output; a response
        // with tool calls takes the next edge.
        stage.edge(
            onAssistantMessage(
                forwardTo(nodeSendInput, stage.nodeFinish).transformed { it.singleOrNull() }
            ) { true }
        )
        // The predicate always returns true, so any tool-call response leaves the input node here.
        stage.edge(
            onMultipleToolCalls(
                forwardTo(nodeSendInput, nodeExecuteToolMultiple)
            ) { true }
        )

        // With a history config, tool results may pass through a compression node before being sent back
        if (config.history != null) {
            val nodeCompressHistory by stage.nodeLLMCompressHistory<List<ReceivedToolResult>>(
                strategy = config.history.strategy,
            )
            // shouldCompress is evaluated with the edge's context; the negated check on the direct
            // edge below routes results around compression otherwise.
            stage.edge(forwardTo(nodeExecuteToolMultiple, nodeCompressHistory) onCondition { config.history.shouldCompress(this) })
            stage.edge(forwardTo(nodeCompressHistory, nodeSendToolResult))
            stage.edge(forwardTo(nodeExecuteToolMultiple, nodeSendToolResult) onCondition { !config.history.shouldCompress(this) })
        } else {
            stage.edge(forwardTo(nodeExecuteToolMultiple, nodeSendToolResult))
        }

        // After results are sent, the model may request further tools, looping back to execution.
        stage.edge(
            onMultipleToolCalls(
                forwardTo(nodeSendToolResult, nodeExecuteToolMultiple)
            ) { true }
        )

        // Mirrors the earlier finishing edge for answers that arrive after tool results.
        stage.edge(
            onAssistantMessage(
                forwardTo(nodeSendToolResult, stage.nodeFinish).transformed { it.singleOrNull() }
            ) { true }
        )
    }
}
