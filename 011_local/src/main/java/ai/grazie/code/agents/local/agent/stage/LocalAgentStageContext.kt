package ai.grazie.code.agents.local.agent.stage

import ai.grazie.code.agents.core.tools.ToolDescriptor
import ai.grazie.code.agents.local.agent.LocalAgentConfig
import ai.grazie.code.agents.local.agent.LocalAgentStorage
import ai.grazie.code.agents.local.environment.AgentEnvironment
import ai.grazie.code.agents.local.features.AIAgentPipeline
import ai.grazie.code.agents.local.llm.AgentLLMAPI
import ai.grazie.utils.mpp.UUID
import ai.jetbrains.code.prompt.dsl.Prompt

/**
 * What the nodes of a stage work with: the [environment] that runs tools, the [llm] with the
 * conversation so far, the stage's input and the run's [storage].
 */
public class LocalAgentStageContext internal constructor(
    public val environment: AgentEnvironment,
    public val stageInput: String,
    public val config: LocalAgentConfig,
    llmApi: AgentLLMAPI,
    tools: List<ToolDescriptor>,
    prompt: Prompt,
    public val storage: LocalAgentStorage,
    public val runId: UUID,
    public val agentId: String,
    public val stageName: String,
    internal val pipeline: AIAgentPipeline,
) {
    public val llm: LocalAgentLLMContext = LocalAgentLLMContext(tools, prompt, llmApi, this)
}
