/*
 * Fixes the single-call strategy for an agent keyed by its id, and create builds an instance from
 * a prompt and a model with an empty tool registry.
 */
package ai.grazie.code.agents.micro.base

import ai.grazie.code.agents.local.strategies.LocalAgentStrategies
import ai.koog.agents.core.agent.entity.AIAgentStrategy
import ai.grazie.code.agents.core.tools.ToolRegistry
import ai.koog.agents.features.eventHandler.feature.EventHandlerConfig
import ai.jetbrains.code.prompt.dsl.Prompt
import ai.jetbrains.code.prompt.executor.model.CodePromptExecutor as PromptExecutor
import ai.jetbrains.code.prompt.llm.LLModel

abstract class MicroCallAgent(
    id: String,
    handler: EventHandlerConfig.() -> Unit,
    executor: PromptExecutor
) : AbstractMicroAgent(id, handler, executor) {

    /**
     * Built eagerly at construction, since it depends only on the id, which the constructor
     * already has.
     */
    override val strategy: AIAgentStrategy = LocalAgentStrategies.Call.single(id)

    companion object {
        // Each call returns a new anonymous subclass that captures these arguments.
        fun create(
            id: String,
            prompt: Prompt,
            handler: EventHandlerConfig.() -> Unit,
            executor: PromptExecutor,
            model: LLModel,
        ): MicroCallAgent = object : MicroCallAgent(id, handler, executor) {
            override val prompt = prompt
            override val tools: ToolRegistry get() = ToolRegistry.EMPTY
            override val model = model
        }
    }
}
