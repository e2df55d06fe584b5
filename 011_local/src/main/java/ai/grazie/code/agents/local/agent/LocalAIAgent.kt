package ai.grazie.code.agents.local.agent

import ai.grazie.code.agents.core.model.Temperature
import ai.grazie.code.agents.core.model.agent.AIAgent
import ai.grazie.code.agents.core.model.agent.AgentSystemPrompt
import ai.grazie.code.agents.core.tools.ToolDescriptor
import ai.grazie.model.llm.profile.LLMProfileID
import ai.grazie.model.llm.profile.OpenAIProfileIDs
import kotlin.coroutines.cancellation.CancellationException

/**
 * AI agent that can be used locally.
 */
abstract class LocalAIAgent : AIAgent {
    abstract override val id: String

    /**
     * Abstraction of the specific stage of AI Agent execution:
     * Can be static or dynamic.
     * The key difference with stages is that the actual list of tools for every stage is set via configuration.
     * Executor of the agent always passes actual tools list to the stage and expect for stage to throw exception in
     * case of inability to process it.
     *
     * @param name Name of the stage
     * @param startNode Start node of the graph that represent stage
     */
    sealed class Stage(val name: String, val startNode: StartAgentNode) {
        /**
         * Context for stages execution:
         * @param tools actual tools list for this stage from agent configuration. If this list is not as expected - stage
         * must report issue via [AIAgentsEnvironmentAPI]
         * @param input input for this stage
         * @param maxAgentIterations maximum possible number of agent iterations
         * @param promptFromConfig Prompt that was constructed as a part of agent configuration
         */
        class ExecutionContext(
            val tools: List<ToolDescriptor>,
            val llm: AIAgentsLLMApi,
            val environment: AIAgentsEnvironmentAPI,
            val input: String,
            val maxAgentIterations: Int,
            val promptFromConfig: AgentSystemPrompt
        ) {
            /**
             * This starts at zero for every stage because a new context is created per stage.
             */
            var currentNumberOfIterations: Int = 0
        }

        abstract suspend fun execute(context: ExecutionContext): String

        /**
         * Walks the stage graph from the start node until the finish node is reached,
         * returning the input of the finish node as a string.
         */
        protected suspend fun executeGraph(context: ExecutionContext): String {
            // The start node always receives Unit as its input.
            var currentInput: Any? = Unit
            var currentNode: LocalAIAgentNode<*, *> = startNode

            while (true) {
                if (currentNode is FinishAgentNode) {
                    // A null finish input becomes the string "null".
                    return currentInput.toString()
                }

                // Post-increment compares the old count, so with a limit of 50 up to 51 nodes run
                // before this throws. The count lives in the ExecutionContext, which is built anew
                // for each stage, so the limit applies per stage. Reaching the finish node uses no
                // iteration.
                if (context.currentNumberOfIterations++ > context.maxAgentIterations) {
                    throw AgentMaxNumberOfIterationsReachedException(context.maxAgentIterations)
                }

                val output = currentNode.executeUnsafe(context, currentInput)

                // Edges are tried in the order they were added, and the first match wins. If no
                // edge accepts the output, the walk stops with an exception.
                val edge = currentNode.edges.find { it.conditionUnsafe(output) }
                    ?: throw AgentStuckInTheNodeException(currentNode, output)

                currentNode = edge.to
                currentInput = edge.transformOutputUnsafe(output)
            }
        }

        /**
         * Static tools approach - stage expects static list of tools.
         * Unexpected or missing tools will be reported as an issue via [AIAgentsEnvironmentAPI].
         */
        class WithStaticTools(
            name: String,
            startNode: StartAgentNode,
            private val toolsList: List<ToolDescriptor>,
        ) : Stage(name, startNode) {

            override suspend fun execute(context: ExecutionContext): String {
                // Tools are matched with equals(), and duplicates are not counted. Unexpected
                // tools are reported before missing ones.
                val unexpectedTools = context.tools.filterNot(toolsList::contains)
                if (unexpectedTools.isNotEmpty()) {
                    throw IllegalStateException("Following implemented tools for stage $name were not expected: " + unexpectedTools.joinToString(", "))
                }

                val missingTools = toolsList.filterNot(context.tools::contains)
                if (missingTools.isNotEmpty()) {
                    throw IllegalStateException("Following tool implementations for stage $name are missing: " + missingTools.joinToString(", "))
                }

                return executeGraph(context)
            }
        }

        /**
         * Dynamic tools approach - stage can process dynamic list of tools
         */
        class WithDynamicTools(
            name: String,
            startNode: StartAgentNode,
        ) : Stage(name, startNode) {

            override suspend fun execute(context: ExecutionContext): String {
                return executeGraph(context)
            }
        }
    }

    /**
     * Build context for local agent
     */
    class LocalAIAgentBuilderContext(val agentId: String) {
        private val mutableStages: MutableList<Stage> = mutableListOf()

        /**
         * Get build stages
         */
        val agentStages: List<Stage>
            get() = mutableStages

        /**
         * Add stage to multi-stage agent
         */
        fun stage(name: String, defineGraph: StageGraphBuilderContext.() -> Unit) {
            mutableStages.add(
                StageGraphBuilderContext(stageName = name)
                    .apply(defineGraph)
                    .build()
            )
        }

        /**
         * Build an agent
         */
        fun build(): LocalAIAgent = object : LocalAIAgent.WithDefaultConfig() {
            override val id: String = agentId
            override val stages: List<Stage> = agentStages
        }
    }

    /**
     * Base class of the agents created by [LocalAIAgentBuilderContext]
     */
    abstract class WithDefaultConfig() : LocalAIAgent()

    /**
     * Few values will be provided by agent's consumer side
     */
    open class DefaultConfig(
        prompt: AgentSystemPrompt,
        maxAgentIterations: Int = 50,

        profile: LLMProfileID = OpenAIProfileIDs.Chat.chatGPT,
        clientAgentName: String = "ideformer",
        clientAgentVersion: String = "dev",
        maxTokensToSample: Int = 256,
        temperature: Temperature = Temperature.MAX,
    ) : LocalAgentConfig(
        prompt = prompt,
        maxAgentIterations = maxAgentIterations,
        profile = profile,
        clientAgentName = clientAgentName,
        clientAgentVersion = clientAgentVersion,
        maxTokensToSample = maxTokensToSample,
        temperature = temperature,
    )

    companion object {
        /**
         * Build agent that consist of multiple stages and can use multiple type of tools
         */
        fun multiStageAgent(id: String, defineStages: LocalAIAgentBuilderContext.() -> Unit) =
            with(LocalAIAgentBuilderContext(agentId = id)) {
                this.apply(defineStages).build()
            }

        /**
         * Build agent that consist of single stage
         */
        fun singleStageAgent(id: String, defineGraph: StageGraphBuilderContext.() -> Unit) =
            with(LocalAIAgentBuilderContext(agentId = id)) {
                // The tools for this stage must be keyed "default" in toolsForStages.
                stage("default", defineGraph)
                build()
            }
    }


    suspend fun execute(
        toolsForStages: Map<String, List<ToolDescriptor>>,
        llm: AIAgentsLLMApi,
        environment: AIAgentsEnvironmentAPI,
        userInput: String,
        maxAgentIterations: Int,
        prompt: AgentSystemPrompt
    ) {
        var currentInput: String = userInput

        // Any exception from a stage, including the iteration limit, goes to reportProblem instead
        // of propagating; a cancellation is rethrown. Exceptions from sendResult itself are not
        // caught here.
        val result = runCatching {
            // Stages run in the order they were added, and each stage's result becomes the next
            // stage's input. A stage with no entry in toolsForStages gets an empty list, so a
            // static-tools stage that expects tools fails.
            stages.forEach { stage ->
                currentInput = stage.execute(
                    Stage.ExecutionContext(
                        tools = toolsForStages[stage.name].orEmpty(),
                        input = currentInput,
                        maxAgentIterations = maxAgentIterations,
                        llm = llm,
                        environment = environment,
                        promptFromConfig = prompt,
                    )
                )
            }

            // With no stages, the user input is sent back unchanged.
            currentInput
        }

        result.onSuccess {
            environment.sendResult(it)
        }

        result.exceptionOrNull()?.let {
            if (it is CancellationException) throw it
            environment.reportProblem(it)
        }
    }

    /**
     * List of stages to execute
     */
    abstract val stages: List<Stage>

    /**
     * This is built once per instance, on first access.
     */
    val Default: LocalAIAgent by lazy {
        singleStageAgent("default-local-agent") {
            val writePromptFromConfigNode = writePromptFromConfigNode()
            unconditionalEdge(startNode, writePromptFromConfigNode, ::passOutput)

            unconditionalEdge(writePromptFromConfigNode, listToolsNode, ::passOutput)

            val sendUserMessageNode = sendInitialInputNode()
            // The tool list output is dropped, so the user-message node receives Unit.
            unconditionalEdge(listToolsNode, sendUserMessageNode) {}

            // Connect the node calling a tool to the node sending the result back
            val callFunctionNode = callToolNode()
            val sendResultNode = sendToolResultToLLMNode()
            unconditionalEdge(callFunctionNode, sendResultNode, ::passOutput)

            // Route the first assistant response to a tool call or to termination
            conditionalEdge(
                sendUserMessageNode,
                callFunctionNode,
                { (it as AIAgentsLLMApi.LLMResponse.FunctionCallRequest).functionCall },
                { it is AIAgentsLLMApi.LLMResponse.FunctionCallRequest },
            )
            conditionalEdge(
                sendUserMessageNode,
                finishNode,
                { (it as AIAgentsLLMApi.LLMResponse.Termination).result },
                { it is AIAgentsLLMApi.LLMResponse.Termination },
            )

            // Run the defined loop as long as the assistant requests to call a tool
            conditionalEdge(
                sendResultNode,
                callFunctionNode,
                { (it as AIAgentsLLMApi.LLMResponse.FunctionCallRequest).functionCall },
                { it is AIAgentsLLMApi.LLMResponse.FunctionCallRequest },
            )

            // Terminate if there is a termination result from the assistant
            conditionalEdge(
                sendResultNode,
                finishNode,
                { (it as AIAgentsLLMApi.LLMResponse.Termination).result },
                { it is AIAgentsLLMApi.LLMResponse.Termination },
            )
        }
    }
}
