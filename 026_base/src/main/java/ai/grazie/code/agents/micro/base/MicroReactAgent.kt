/*
 * Binds the ReAct strategy, built from an id and an overridable ReActStrategy.Config, onto the
 * shared agent base, and create builds an instance from a caller's prompt, tools and model using
 * the default config.
 */
package ai.grazie.code.agents.micro.base

import ai.grazie.code.agents.local.strategies.LocalAgentStrategies
import ai.grazie.code.agents.local.strategies.react.ReActStrategy
import ai.koog.agents.core.agent.entity.AIAgentStrategy
import ai.grazie.code.agents.core.tools.ToolRegistry
import ai.koog.agents.features.eventHandler.feature.EventHandlerConfig
import ai.jetbrains.code.prompt.dsl.Prompt
import ai.jetbrains.code.prompt.executor.model.CodePromptExecutor as PromptExecutor
import ai.jetbrains.code.prompt.llm.LLModel

abstract class MicroReactAgent(
    id: String,
    handler: EventHandlerConfig.() -> Unit,
    executor: PromptExecutor
) : AbstractMicroAgent(id, handler, executor) {

    protected open val react: ReActStrategy.Config = ReActStrategy.Config()

    /**
     * Lazy because react is open: a subclass override is set only after this class's initializers
     * run, so building eagerly would read it before it is set. First access comes later, such as
     * when execute builds the agent.
     */
    override val strategy: AIAgentStrategy by lazy { LocalAgentStrategies.ReAct.standard(id, react) }

    companion object {
        fun create(
            id: String,
            prompt: Prompt,
            tools: ToolRegistry,
            handler: EventHandlerConfig.() -> Unit,
            executor: PromptExecutor,
            model: LLModel,
        ): MicroReactAgent = object : MicroReactAgent(id, handler, executor) {
            override val prompt = prompt
            override val tools = tools
            override val model = model
        }
    }
}
