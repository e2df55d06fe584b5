package ai.grazie.code.agents.local.dsl.builders

import ai.grazie.code.agents.local.agent.stage.LocalAgentStage
import ai.grazie.code.agents.local.agent.stage.LocalAgentStageContext
import ai.grazie.code.agents.local.graph.FinishAgentNode
import ai.grazie.code.agents.local.graph.LocalAgentEdge
import ai.grazie.code.agents.local.graph.LocalAgentNode
import ai.grazie.code.agents.local.graph.SimpleAgentNode
import ai.grazie.code.agents.local.graph.StartAgentNode
import kotlin.reflect.KProperty

/**
 * [LocalAgentStageBuilder] provides set of functions to build nodes and their behaviours for [LocalAgentStage]
 */
public class LocalAgentStageBuilder internal constructor(public val name: String) {
    public val nodeStart: StartAgentNode = StartAgentNode()
    public val nodeFinish: FinishAgentNode = FinishAgentNode()

    /**
     * Each call starts with an empty visited set, so every search starts fresh from
     * nodeStart.
     */
    private fun verifyFinishNodeIsReachable(): Boolean {
        val visited = mutableSetOf<LocalAgentNode<*, *>>()
        return visit(visited, nodeStart)
    }

    /**
     * Builds [LocalAgentStage] from the defined nodes and edges
     */
    internal fun build(): LocalAgentStage {
        // Reachability is checked before the stage is created; if the finish node cannot be
        // reached, build() throws IllegalStateException.
        check(verifyFinishNodeIsReachable()) {
            "FinishNode can't be reached from the StartNode of the agent's graph. Please, " +
                "review how it was defined."
        }
        return LocalAgentStage(name, nodeStart)
    }

    /**
     * A node that runs [execute] on its input; `val x by node { ... }` names it after the property,
     * unless [name] is given.
     */
    public fun <Input, Output> node(
        name: String? = null,
        execute: suspend LocalAgentStageContext.(input: Input) -> Output,
    ): LocalAgentNodeDelegate<Input, Output> = LocalAgentNodeDelegate(name, execute)

    /**
     * Builds edge for agent graph
     * @param edge [LocalAgentEdgeBuilder]
     */
    public fun <IncomingOutput, OutgoingInput> edge(
        edge: LocalAgentEdgeBuilder<IncomingOutput, OutgoingInput, OutgoingInput>
    ) {
        // Edges are appended, so edges added earlier are tried first.
        edge.from.edges.add(LocalAgentEdge(edge.to, edge.forward))
    }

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

/** Creates its node on first use, named after the property it is delegated to unless [name] is given. */
public class LocalAgentNodeDelegate<Input, Output> internal constructor(
    private val name: String?,
    private val execute: suspend LocalAgentStageContext.(input: Input) -> Output,
) {
    private var node: LocalAgentNode<Input, Output>? = null

    public operator fun getValue(thisRef: Any?, property: KProperty<*>): LocalAgentNode<Input, Output> =
        node ?: SimpleAgentNode(name ?: property.name, execute).also { node = it }
}
