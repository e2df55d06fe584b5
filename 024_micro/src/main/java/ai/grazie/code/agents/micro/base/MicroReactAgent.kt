/*
 * Declares an abstract micro agent whose strategy is the standard ReAct strategy, built from the
 * agent id and a ReAct config that subclasses may override. The companion factory returns an
 * anonymous subclass that overrides prompt and tools and keeps the default config.
 */
package ai.grazie.code.agents.micro.base

import ai.grazie.code.agents.core.event.EventHandler
import ai.grazie.code.agents.core.tools.ToolRegistry
import ai.grazie.code.agents.local.agent.LocalAgentStrategy
import ai.grazie.code.agents.local.strategies.LocalAgentStrategies
import ai.grazie.code.agents.local.strategies.react.ReActStrategy
import ai.jetbrains.code.prompt.dsl.Prompt
import ai.jetbrains.code.prompt.executor.model.CodePromptExecutor

/**
 * Kind of agent based on the [ReActStrategy].
 *
 * A micro agent is backed by a model with [ReActStrategy].
 */
public abstract class MicroReactAgent(
    id: String,
    handler: EventHandler,
    executor: CodePromptExecutor,
) : AbstractMicroAgent(id, handler, executor) {

    protected open val react: ReActStrategy.Config = ReActStrategy.Config()

    /**
     * The strategy is built lazily on first access. An eager initializer would run in the
     * superclass constructor, before a subclass override of react is initialized.
     */
    override val strategy: LocalAgentStrategy by lazy {
        LocalAgentStrategies.ReAct.standard(id, react)
    }

    public companion object {

        public fun create(
            id: String,
            prompt: Prompt,
            tools: ToolRegistry,
            handler: EventHandler,
            executor: CodePromptExecutor,
        ): MicroReactAgent {
            // This anonymous subclass keeps the default ReActStrategy.Config, so agents made here
            // always get the default ReAct setup.
            return object : MicroReactAgent(id, handler, executor) {
                override val prompt: Prompt
                    get() = prompt
                override val tools: ToolRegistry
                    get() = tools
            }
        }
    }
}
