/*
 * Collects the nodes and edges of one agent stage and turns them into a stage object. Callers
 * create nodes with the factory methods, wire them with edges that are stored on each source node,
 * and then call build. build walks the graph from startNode and throws if no FinishAgentNode is
 * reached. If defineTools was called it returns a stage with that fixed tool list, otherwise a
 * stage with dynamic tools. Edges hold outputs as Any and cast them back to the source node's
 * output type.
 */
package ai.grazie.code.agents.local.agent

import ai.grazie.code.agents.core.model.agent.AgentSystemPrompt
import ai.grazie.code.agents.core.tools.ToolDescriptor

public class StageGraphBuilderContext(public val stageName: String) {
    /**
     * Stays null until defineTools runs, and build chooses the stage kind only by whether it is
     * null; a later defineTools call replaces the earlier list.
     */
    private var staticTools: List<ToolDescriptor>? = null

    public val startNode: StartAgentNode = StartAgentNode()
    public val finishNode: FinishAgentNode = FinishAgentNode()

    /**
     * List available tools node
     */
    public val listToolsNode: LocalAIAgentNode<Unit, List<ToolDescriptor>> = object : LocalAIAgentNode<Unit, List<ToolDescriptor>>() {
        // Hands the context's tools to the LLM, then passes that same list on as the node's
        // output.
        override suspend fun execute(context: LocalAIAgent.Stage.ExecutionContext, input: Unit): List<ToolDescriptor> {
            context.llm.provideListOfTools(context.tools)
            return context.tools
        }
    }

    /**
     * Defines list of [tools] that can be used by this stage.
     */
    public fun defineTools(tools: List<ToolDescriptor>) {
        staticTools = tools
    }

    /**
     * Write [prompt] node
     */
    public fun writePromptNode(prompt: AgentSystemPrompt): LocalAIAgentNode<Unit, Unit> =
        simpleNode<Unit, Unit> { _ ->
            llm.setSystemMessage(prompt.prompt)
        }

    public fun writePromptFromConfigNode(): LocalAIAgentNode<Unit, Unit> = simpleNode { _ ->
        llm.setSystemMessage(promptFromConfig.prompt)
    }

    public fun sendInitialInputNode(): LocalAIAgentNode<Unit, AIAgentsLLMApi.LLMResponse> = simpleNode { _ ->
       llm.sendUserMessage(input)
    }

    public fun sendToolResultToLLMNode(): LocalAIAgentNode<String, AIAgentsLLMApi.LLMResponse> = simpleNode { result ->
        llm.sendToolResult(result)
    }

    public fun askLLMNode(message: String): LocalAIAgentNode<Unit, AIAgentsLLMApi.LLMResponse> = simpleNode { _ ->
        llm.sendUserMessage(message)
    }

    public fun callToolNode(): LocalAIAgentNode<FunctionCall, String> = simpleNode { functionCall ->
        environment.executeTool(functionCall)
    }

    /**
     * Every factory method above is built on this one; the lambda's receiver is the execution
     * context, which is where llm, input, environment and promptFromConfig in those lambdas come
     * from.
     */
    public fun <Input, Output> simpleNode(execute: suspend LocalAIAgent.Stage.ExecutionContext.(input: Input) -> Output): LocalAIAgentNode<Input, Output> =
        object : LocalAIAgentNode<Input, Output>() {
            override suspend fun execute(context: LocalAIAgent.Stage.ExecutionContext, input: Input): Output {
                return execute.invoke(context, input)
            }
        }

    private fun verifyFinishNodeIsReachable(): Boolean {
        return visit(mutableSetOf(), startNode)
    }

    public fun build(): LocalAIAgent.Stage {
        check(verifyFinishNodeIsReachable()) {
            "FinishNode can't be reached from the StartNode of the agent's graph. Please, review how it was defined."
        }

        // Only null falls back to dynamic tools, so defineTools(emptyList()) still gives a
        // WithStaticTools stage with no tools.
        return staticTools?.let { tools -> LocalAIAgent.Stage.WithStaticTools(stageName, startNode, tools) }
            ?: LocalAIAgent.Stage.WithDynamicTools(stageName, startNode)
    }

    /**
     * An identity function, meant as the transformOutput of an edge whose source output already
     * matches the target's input type.
     */
    public fun <Data> passOutput(output: Data): Data = output

    /**
     * Simplest type of edges, unconditional connection from [from] node to [to] node that just transforms output value of type [IncomingOutput] to input value of next node of type [OutgoingInput]
     */
    public fun <IncomingOutput, OutgoingInput> unconditionalEdge(
        from: LocalAIAgentNode<*, IncomingOutput>,
        to: LocalAIAgentNode<OutgoingInput, *>,
        transformOutput: (output: IncomingOutput) -> OutgoingInput
    ) {
        from.edges.add(object : Edge() {
            override val from: LocalAIAgentNode<*, *>
                get() = from as LocalAIAgentNode<*, *>
            override val to: LocalAIAgentNode<*, *>
                get() = to as LocalAIAgentNode<*, *>

            // This edge accepts every output value.
            override fun condition(output: Any): Boolean = true

            // The cast is unchecked under type erasure, so it relies on the node types given when
            // the edge was created.
            override fun transformOutput(output: Any): Any {
                @Suppress("UNCHECKED_CAST")
                return transformOutput.invoke(output as IncomingOutput) as Any
            }
        })
    }

    /**
     * Conditional edge, from [from] node to [to] node that fires when [condition] returns true.
     */
    public fun <IncomingOutput, OutgoingInput> conditionalEdge(
        from: LocalAIAgentNode<*, IncomingOutput>,
        to: LocalAIAgentNode<OutgoingInput, *>,
        transformOutput: (output: IncomingOutput) -> OutgoingInput,
        condition: (output: IncomingOutput) -> Boolean,
    ) {
        from.edges.add(object : Edge() {
            override val from: LocalAIAgentNode<*, *>
                get() = from as LocalAIAgentNode<*, *>
            override val to: LocalAIAgentNode<*, *>
                get() = to as LocalAIAgentNode<*, *>

            override fun condition(output: Any): Boolean {
                // The condition sees the raw output of the source node, not the transformed value.
                return condition.invoke(output as IncomingOutput)
            }

            override fun transformOutput(output: Any): Any {
                @Suppress("UNCHECKED_CAST") return transformOutput.invoke(output as IncomingOutput) as Any
            }
        })
    }

    private fun visit(visited: MutableSet<LocalAIAgentNode<*, *>>, node: LocalAIAgentNode<*, *>): Boolean {
        // Returning false for a node already seen ends cycles, and a node reached again by another
        // path is not explored twice.
        if (visited.contains(node)) {
            return false
        }
        // The node is marked before the finish check, so a finish node is also counted as visited.
        visited.add(node)
        if (node is FinishAgentNode) {
            return true
        }

        // any stops at the first edge that reaches a finish node. For start→A, A→start, A→finish:
        // start and A are marked, the edge back to start gives false, and finish gives true.
        return node.edges.any {
            visit(visited, it.to)
        }
    }

}
