/*
 * Defines the step graph for a micro agent stage. A setup node runs first, then the stage input
 * goes to the LLM. An assistant reply goes through windDown to the finish node. Tool calls go to a
 * loop of execute, optionally compress history, and send results back. The loop repeats while the
 * LLM keeps answering with tool calls, and leaves for windDown once it replies with an assistant
 * message. The agent is passed to the setup, windDown and the two post-execution conditions. Those
 * conditions decide whether compression runs before results are sent.
 */
package ai.grazie.code.agents.micro.base

import ai.grazie.code.agents.local.dsl.builders.LocalAgentStageBuilder
import ai.grazie.code.agents.local.dsl.builders.forwardTo
import ai.grazie.code.agents.local.dsl.extensions.nodeExecuteMultipleTools
import ai.grazie.code.agents.local.dsl.extensions.nodeLLMCompressHistory
import ai.grazie.code.agents.local.dsl.extensions.nodeLLMSendMultipleToolResults
import ai.grazie.code.agents.local.dsl.extensions.nodeLLMSendStageInputMultiple
import ai.grazie.code.agents.local.dsl.extensions.onAssistantMessage
import ai.grazie.code.agents.local.dsl.extensions.onMultipleToolCalls
import ai.grazie.code.agents.local.environment.ReceivedToolResult
import ai.grazie.code.agents.local.memory.feature.history.RetrieveFactsFromHistory
import ai.grazie.code.agents.local.memory.model.Concept
import ai.grazie.code.agents.local.memory.model.FactType

/**
 * Base implementation of micro agent stage
 */
internal class MicroAgentStrategyStage(
    private val agent: MicroAgentBase
) : LocalAgentStageBuilder.() -> Unit {
    /**
     * Nodes are declared first through property delegates, which name them; the edges after them
     * wire them into the graph.
     */
    override fun invoke(stage: LocalAgentStageBuilder) = with(stage) {
        // Takes no input and yields nothing, so it only prepares agent state before the first LLM
        // request.
        val setup by node<Unit, Unit>("setup", setupNode(agent))
        val nodeSendInput by nodeLLMSendStageInputMultiple()
        val nodeExecuteToolMultiple by nodeExecuteMultipleTools()
        val nodeSendToolResultMultiple by nodeLLMSendMultipleToolResults()
        // The type argument matches both the output of nodeExecuteToolMultiple and the input of
        // nodeSendToolResultMultiple. That lets this node sit between them on the edges below.
        // History is condensed into facts for eight concepts: agent-goal and
        // current-status-and-conclusions are SINGLE, and the other six are MULTIPLE.
        val nodeCompressHistory by nodeLLMCompressHistory<List<ReceivedToolResult>>(
            strategy = RetrieveFactsFromHistory(
                Concept(
                    keyword = "project-structure",
                    description = "What is the project structure of this project?",
                    factType = FactType.MULTIPLE
                ),
                Concept(
                    keyword = "project-dependencies",
                    description = "What are the project dependencies of this project?",
                    factType = FactType.MULTIPLE
                ),
                Concept(
                    keyword = "important-achievements",
                    description = "What has been achieved during the execution of this current agent",
                    factType = FactType.MULTIPLE
                ),
                Concept(
                    keyword = "agent-goal",
                    description = "What is the primary goal or task the agent is trying to accomplish in this session?",
                    factType = FactType.SINGLE
                ),
                Concept(
                    keyword = "tool-interaction-summary",
                    description = "Summarize the sequence of tools used, the reason for using each tool, and the key results or outcomes obtained.",
                    factType = FactType.MULTIPLE
                ),
                Concept(
                    keyword = "key-findings-and-data",
                    description = "What are the most critical pieces of information, data points, code snippets, or insights discovered or generated during the process, beyond project structure or dependencies?",
                    factType = FactType.MULTIPLE
                ),
                Concept(
                    keyword = "current-status-and-conclusions",
                    description = "Describe the current progress status towards the overall goal and summarize any intermediate conclusions reached so far.",
                    factType = FactType.SINGLE
                ),
                Concept(
                    keyword = "pending-tasks-and-issues",
                    description = "What are the immediate next steps planned or required? Are there any unresolved questions, issues, decisions to be made, or blockers encountered?",
                    factType = FactType.MULTIPLE
                ),
            ),
        )
        // Receives the String made by assistantTransform or resultAssistantTransform. Its output
        // goes straight to nodeFinish.
        val windDown by node<String, String>(
            execute = windDownNode(agent),
        )

        // Setup always runs before any message is sent to the LLM.
        edge(nodeStart forwardTo setup)

        edge(setup forwardTo nodeSendInput)
        // The first LLM response leaves for windDown only if it is an assistant message that
        // passes onAssistantCondition. It is converted to the String windDown takes.
        edge(
            (nodeSendInput forwardTo windDown)
                .transformed(assistantTransform())
                .onAssistantMessage(onAssistantCondition())
        )

        // If the first response is instead multiple tool calls that pass their condition, they are
        // executed.
        edge(
            (nodeSendInput forwardTo nodeExecuteToolMultiple)
                .onMultipleToolCalls(onMultipleToolCallsCondition())
        )

        // After execution, the agent-dependent condition can route results through compression
        // first.
        edge(
            (nodeExecuteToolMultiple forwardTo nodeCompressHistory)
                .onCondition(executeToCompressCondition(agent))
        )

        // Compressed or not, results reach the same send node.
        edge(
            nodeCompressHistory forwardTo nodeSendToolResultMultiple
        )

        // This is the uncompressed path from execution, chosen by its own agent-dependent
        // condition.
        edge(
            (nodeExecuteToolMultiple forwardTo nodeSendToolResultMultiple)
                .onCondition(executeToResultCondition(agent))
        )

        // Closes the loop. Each response carrying tool calls triggers another round of execution.
        edge(
            (nodeSendToolResultMultiple forwardTo nodeExecuteToolMultiple)
                .onMultipleToolCalls(resultMultipleToolCallsCondition())
        )

        // Leaves the loop once the LLM replies with an assistant message after tool results.
        edge(
            (nodeSendToolResultMultiple forwardTo windDown)
                .transformed(resultAssistantTransform())
                .onAssistantMessage(resultAssistantCondition())
        )
        // windDown is the only node shown with an edge into nodeFinish.
        edge(windDown forwardTo nodeFinish)
    }
}
