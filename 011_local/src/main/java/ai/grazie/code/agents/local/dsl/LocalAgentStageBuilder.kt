package ai.grazie.code.agents.local.dsl

import ai.grazie.code.agents.local.agent.LocalAgent
import ai.grazie.code.agents.local.agent.LocalAgentState
import ai.grazie.code.agents.local.dsl.edge.LocalAgentEdgeBuilder
import ai.grazie.code.agents.local.graph.FinishAgentNode
import ai.grazie.code.agents.local.graph.LocalAgentEdge
import ai.grazie.code.agents.local.graph.LocalAgentNode
import ai.grazie.code.agents.local.graph.StartAgentNode

/**
 * [LocalAgentStageBuilder] provides set of functions to build nodes and their behaviours for [LocalAgent.Stage]
 */
class LocalAgentStageBuilder(val name: String) {

    /**
     * Each call starts with an empty visited set, so every search starts fresh from
     * StartAgentNode.
     */
    private fun verifyFinishNodeIsReachable(): Boolean {
        val visited = mutableSetOf<LocalAgentNode<*, *>>()
        return visit(visited, StartAgentNode)
    }

    /**
     * Builds [LocalAgent.Stage] from the defined nodes and edges
     */
    fun build(): LocalAgent.Stage {
        // Reachability is checked before the stage is created; if the finish node cannot be
        // reached, build() throws IllegalStateException.
        check(verifyFinishNodeIsReachable()) {
            "FinishNode can't be reached from the StartNode of the agent's graph. Please, " +
                "review how it was defined."
        }
        // The stage graph is rooted at StartAgentNode, so it holds only the nodes and edges
        // reachable from it.
        return LocalAgent.Stage.WithDynamicTools(
            name = name,
            graph = StartAgentNode
        )
    }

    /**
     * Returns [output] unchanged
     */
    fun <Data> passOutput(output: Data): Data = output

    private fun <IncomingOutput : Any, OutgoingInput : Any> unconditionalEdge(
        from: LocalAgentNode<*, IncomingOutput>,
        to: LocalAgentNode<OutgoingInput, *>,
        transformOutput: LocalAgentState.(IncomingOutput) -> OutgoingInput
    ) {
        // Edges are appended, so edges added earlier come first in from.edges.
        from.edges.add(
            object : LocalAgentEdge() {
                override val from: LocalAgentNode<*, IncomingOutput> = from

                override val to: LocalAgentNode<OutgoingInput, *> = to
                override fun condition(output: Any, state: LocalAgentState): Boolean = true

                // Output arrives as Any, and the cast to IncomingOutput is unchecked under
                // erasure.
                override fun transformOutput(output: Any, state: LocalAgentState): OutgoingInput =
                    state.transformOutput(output as IncomingOutput)
            }
        )
    }

    private fun <IncomingOutput : Any, OutgoingInput : Any> conditionalEdge(
        from: LocalAgentNode<*, IncomingOutput>,
        to: LocalAgentNode<OutgoingInput, *>,
        transformOutput: LocalAgentState.(IncomingOutput) -> OutgoingInput,
        condition: LocalAgentState.(IncomingOutput) -> Boolean
    ) {
        from.edges.add(
            object : LocalAgentEdge() {
                override val from: LocalAgentNode<*, IncomingOutput> = from
                override val to: LocalAgentNode<OutgoingInput, *> = to

                override fun condition(output: Any, state: LocalAgentState): Boolean =
                    state.condition(output as IncomingOutput)

                override fun transformOutput(output: Any, state: LocalAgentState): OutgoingInput =
                    state.transformOutput(output as IncomingOutput)
            }
        )
    }

    /**
     * Builds edge for agent graph
     * @param builder [LocalAgentEdgeBuilder]
     */
    infix fun <IncomingOutput : Any, OutgoingInput : Any> edge(
        builder: LocalAgentEdgeBuilder<IncomingOutput, OutgoingInput, OutgoingInput>
    ) {
        require(builder.transform != null) { "Transform function must be specified using 'transformed'" }

        with(builder) {
            when {
                // A builder with a condition becomes a conditional edge; without one, the edge
                // matches every output.
                condition != null -> conditionalEdge(from, to, transform, condition!!)
                else -> unconditionalEdge(from, to, transform)
            }
        }
    }

    /**
     * Defines nodes for the agent graph
     *
     * @param build function producing the node definition
     */
    fun <T : AgentNodeDefinition> defineNodes(build: LocalAgentNodeDSL.() -> T): T = LocalAgentNodeDSL().build()

    /**
     * Defines how to construct a graph for this node
     */
    fun <T : AgentNodeDefinition> T.connect(build: (T) -> Unit) = build(this)

    // Depth-first search for a FinishAgentNode; already visited nodes are skipped so cycles terminate
    private fun visit(
        visited: MutableSet<LocalAgentNode<*, *>>,
        node: LocalAgentNode<*, *>
    ): Boolean = when {
        // A node is marked before the finish test, so each node, finish included, is entered at
        // most once per search.
        !visited.add(node) -> false
        node is FinishAgentNode -> true
        else -> node.edges.any { visit(visited, it.to) }
    }
}
