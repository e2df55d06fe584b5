/*
 * Fixes the strategy of an AbstractMicroCallAgent to a single-call strategy named by the agent id
 * and leaves the prompt to subclasses. The create factory supplies the prompt through an anonymous
 * subclass.
 */
package ai.grazie.code.agents.micro.base

import ai.grazie.code.agents.core.event.EventHandler
import ai.grazie.code.agents.local.agent.LocalAgentStrategy
import ai.grazie.code.agents.local.strategies.LocalAgentStrategies
import ai.jetbrains.code.prompt.dsl.Prompt
import ai.jetbrains.code.prompt.executor.model.CodePromptExecutor

/**
 * A specialized implementation of [AbstractMicroCallAgent] that uses a single-pass agent strategy.
 */
abstract class MicroCallAgent(
    id: String,
    handler: EventHandler,
    executor: CodePromptExecutor,
) : AbstractMicroCallAgent(id, handler, executor) {
    override val strategy: LocalAgentStrategy = LocalAgentStrategies.Call.single(id)

    companion object {
        fun create(
            id: String,
            prompt: Prompt,
            handler: EventHandler,
            executor: CodePromptExecutor,
        ): MicroCallAgent = object : MicroCallAgent(id, handler, executor) {
            // This property reads the factory's parameter, so each created agent keeps the prompt
            // it was built with.
            override val prompt: Prompt = prompt
        }
    }
}
