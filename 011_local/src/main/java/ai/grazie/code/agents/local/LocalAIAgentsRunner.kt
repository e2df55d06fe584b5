/*
 * Builds the first message of a local agent run by extending AgentRunner with a local-specific
 * initializeMessage. The constructor passes its engine, tool registry, strategy, event handler and
 * config to the base class and keeps only the pipeline for itself. The resulting message bundles
 * the agent id, the incoming text, the local config, the registry's per-stage tool descriptors,
 * the strategy and that pipeline.
 */
package ai.grazie.code.agents.local

import ai.grazie.code.agents.core.AgentRunner
import ai.grazie.code.agents.core.event.EventHandler
import ai.grazie.code.agents.core.model.agent.AIAgent
import ai.grazie.code.agents.core.model.agent.AIAgentConfig
import ai.grazie.code.agents.core.model.message.EnvironmentInitializeToAgentMessage
import ai.grazie.code.agents.core.tools.ToolRegistry
import ai.grazie.code.agents.local.agent.LocalAgentStrategy
import ai.grazie.code.agents.local.agent.LocalAgentConfig
import ai.grazie.code.agents.local.engine.LocalAIAgentsEngine
import ai.grazie.code.agents.local.features.AIAgentPipeline
import ai.grazie.code.agents.local.model.message.LocalAgentEnvironmentInitializeMessageContent
import ai.grazie.code.agents.local.model.message.LocalAgentEnvironmentToAgentInitialize

/**
 * Unless a pipeline is passed in, each runner makes its own AIAgentPipeline, so two such runners
 * share no pipeline state. The same instance is then put into every initialization message this
 * runner builds.
 */
public class LocalAIAgentsRunner(
    localEngine: LocalAIAgentsEngine,
    toolRegistry: ToolRegistry,
    agent: LocalAgentStrategy,
    eventHandler: EventHandler,
    agentConfig: LocalAgentConfig,
    private val pipeline: AIAgentPipeline = AIAgentPipeline(),
) : AgentRunner(
    localEngine,
    toolRegistry,
    agent,
    eventHandler,
    agentConfig
) {
    /**
     * Both casts throw ClassCastException for non-local types. The agent parameter is typed as any
     * AIAgent, so it is not limited to LocalAgentStrategy here.
     */
    override fun initializeMessage(
        agent: AIAgent,
        message: String,
        config: AIAgentConfig,
        toolRegistry: ToolRegistry
    ): EnvironmentInitializeToAgentMessage {
        // The runner's own configuration is used here, not the passed-in one
        return LocalAgentEnvironmentToAgentInitialize(
            content = LocalAgentEnvironmentInitializeMessageContent(
                agent.id,
                message,
                agentConfig as LocalAgentConfig
            ),
            toolsForStages = toolRegistry.stagesToolDescriptors,
            agent = agent as LocalAgentStrategy,
            pipeline = pipeline,
        )
    }
}
