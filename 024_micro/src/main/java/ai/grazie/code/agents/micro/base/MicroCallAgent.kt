/*
 * Micro agent whose strategy is a single call from LocalAgentStrategies keyed by the agent id.
 * create builds an anonymous instance that serves the given prompt and an empty tool registry.
 */
package ai.grazie.code.agents.micro.base

import ai.grazie.code.agents.core.event.EventHandler
import ai.grazie.code.agents.core.tools.ToolRegistry
import ai.grazie.code.agents.local.agent.LocalAgentStrategy
import ai.grazie.code.agents.local.strategies.LocalAgentStrategies
import ai.jetbrains.code.prompt.dsl.Prompt
import ai.jetbrains.code.prompt.executor.model.CodePromptExecutor

abstract class MicroCallAgent(
    id: String, handler: EventHandler, executor: CodePromptExecutor
) : AbstractMicroAgent(id, handler, executor) {
    /**
     * Initialised during construction from the id passed to the base class.
     */
    override val strategy: LocalAgentStrategy = LocalAgentStrategies.Call.single(id)

    companion object {
        fun create(
            id: String, prompt: Prompt, handler: EventHandler, executor: CodePromptExecutor
        ): MicroCallAgent = object : MicroCallAgent(id, handler, executor) {
            override val prompt get() = prompt
            override val tools get() = ToolRegistry.EMPTY
        }
    }
}
