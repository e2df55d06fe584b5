package ai.grazie.code.agents.local.agent.stage

import ai.grazie.code.agents.local.agent.AgentMaxNumberOfIterationsReachedException
import ai.grazie.code.agents.local.agent.AgentStuckInTheNodeException
import ai.grazie.code.agents.local.graph.FinishAgentNode
import ai.grazie.code.agents.local.graph.LocalAgentNode
import ai.grazie.code.agents.local.graph.StartAgentNode

/** A stage of a strategy: a graph of nodes from [start] to a finish node. */
public class LocalAgentStage internal constructor(
    public val name: String,
    private val start: StartAgentNode,
) {
    /**
     * Walks the graph from the start node until the finish node is reached and returns what the
     * finish node receives. Edges are tried in the order they were added, and the first that takes
     * a node's output wins.
     */
    public suspend fun execute(context: LocalAgentStageContext): String {
        var currentNode: LocalAgentNode<*, *> = start
        var currentInput: Any? = Unit
        var iterations = 0

        while (true) {
            if (currentNode is FinishAgentNode) return currentInput as String

            if (++iterations > context.config.maxAgentIterations) {
                throw AgentMaxNumberOfIterationsReachedException(context.config.maxAgentIterations)
            }

            context.pipeline.onBeforeNode(currentNode, context, currentInput)
            val output = currentNode.executeUnsafe(context, currentInput)
            context.pipeline.onAfterNode(currentNode, context, currentInput, output)

            var next: Pair<LocalAgentNode<*, *>, Any?>? = null
            for (edge in currentNode.edges) {
                val passed = edge.forwardUnsafe(context, output) ?: continue
                next = edge.to to passed.value
                break
            }
            if (next == null) throw AgentStuckInTheNodeException(currentNode, output)
            currentNode = next.first
            currentInput = next.second
        }
    }
}
