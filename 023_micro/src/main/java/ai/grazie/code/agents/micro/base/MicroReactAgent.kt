package ai.grazie.code.agents.micro.base

import ai.grazie.code.agents.core.event.EventHandler
import ai.grazie.code.agents.core.tools.ToolRegistry
import ai.grazie.code.agents.local.agent.LocalAgentStrategy
import ai.grazie.code.agents.local.strategies.LocalAgentStrategies
import ai.jetbrains.code.prompt.dsl.Prompt
import ai.jetbrains.code.prompt.executor.model.CodePromptExecutor

/**
 * The `MicroReactAgent` class is an abstract extension of `AbstractMicroCallAgent`, which defines
 * an agent that employs the ReAct (Reasoning and Acting) strategy. This agent can use tools and execute actions
 * to fulfill its objectives.
 *
 * Example of use:
 * ```kotlin
 * val agent = MicroReactAgent.create(
 *     id = "react-1",
 *     prompt = myPrompt,
 *     tools = myToolRegistry,
 *     handler = myEventHandler,
 *     executor = myExecutor
 * )
 * ```
 *
 * Properties:
 *  - `strategy`: Specifies the use of the ReAct strategy with available tools.
 *
 * @constructor Initializes a new [MicroReactAgent] instance with the given ID, handler, and executor.
 * @param id Identifier for the ReAct agent.
 * @param handler Manages events triggered by the agent.
 * @param executor Executor responsible for the agent's prompt execution.
 */
abstract class MicroReactAgent(
    id: String,
    handler: EventHandler,
    executor: CodePromptExecutor,
) : AbstractMicroCallAgent(id, handler, executor) {
    /**
     * This is the standard ReAct strategy, where MicroCallAgent uses a single call. Both are built
     * from the id given to the base class.
     */
    override val strategy: LocalAgentStrategy = LocalAgentStrategies.ReAct.standard(id)

    companion object {
        // Each call creates a new anonymous subclass. Created agents share nothing beyond the
        // prompt, tools, handler and executor objects passed in.
        fun create(
            id: String,
            prompt: Prompt,
            tools: ToolRegistry,
            handler: EventHandler,
            executor: CodePromptExecutor,
        ): MicroReactAgent = object : MicroReactAgent(
            id,
            handler,
            executor
        ) {
            // Both right-hand sides are the create parameters, because local names take priority
            // over the members they initialize.
            override val prompt: Prompt = prompt
            override val tools: ToolRegistry = tools
        }
    }
}
