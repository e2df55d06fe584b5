/*
 * Defines an abstract agent whose graph strategy is the standard ReAct strategy from
 * LocalAgentStrategies, built from the agent id and an overridable ReActStrategy config.
 * Subclasses supply the prompt, tools and model size, and the companion factory builds an
 * anonymous subclass from plain values.
 */
package ai.grazie.code.agents.micro.base

import ai.grazie.code.agents.local.strategies.LocalAgentStrategies
import ai.grazie.code.agents.local.strategies.react.ReActStrategy
import ai.grazie.code.agents.micro.profile.AgentLLMProfile
import ai.grazie.code.agents.micro.profile.LLMSize
import ai.koog.agents.core.agent.entity.AIAgentGraphStrategy
import ai.grazie.code.agents.core.tools.ToolRegistry
import ai.koog.agents.features.eventHandler.feature.EventHandlerConfig
import ai.jetbrains.code.prompt.dsl.Prompt
import ai.jetbrains.code.prompt.executor.model.CodePromptExecutor as PromptExecutor

abstract class MicroReactAgent(
    id: String,
    handler: EventHandlerConfig.() -> Unit,
    executor: PromptExecutor,
    agentLLMProfile: AgentLLMProfile
) : AbstractMicroAgent(id, handler, executor, agentLLMProfile) {

    protected open val react: ReActStrategy.Config = ReActStrategy.Config()

    /**
     * Lazy so that id and an overridden react are read only after construction finishes; an eager
     * initializer would run inside the base constructor, before a subclass override of react is
     * set.
     */
    override val strategy: AIAgentGraphStrategy<String, String> by lazy {
        LocalAgentStrategies.ReAct.standard(id, react)
    }

    companion object {
        fun create(
            id: String,
            prompt: Prompt,
            tools: ToolRegistry,
            handler: EventHandlerConfig.() -> Unit,
            executor: PromptExecutor,
            agentLLMProfile: AgentLLMProfile,
            modelSize: LLMSize
        ): MicroReactAgent = object : MicroReactAgent(id, handler, executor, agentLLMProfile) {
            override val prompt: Prompt = prompt
            override val tools: ToolRegistry = tools
            // The getter returns the captured modelSize parameter.
            override val modelSize: LLMSize get() = modelSize
        }
    }
}
