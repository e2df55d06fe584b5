package ai.grazie.code.agents.local

import ai.grazie.code.agents.core.event.EventHandler
import ai.grazie.code.agents.core.tools.ToolRegistry
import ai.grazie.code.agents.local.agent.LocalAgentConfig
import ai.grazie.code.agents.local.agent.LocalAgentStrategy
import ai.grazie.code.agents.local.engine.LocalAIAgentsEngine
import ai.grazie.code.agents.local.features.AIAgentPipeline
import ai.grazie.code.agents.local.features.KotlinAIAgentFeature
import ai.grazie.code.agents.local.features.config.FeatureConfig
import ai.grazie.code.agents.local.llm.GrazieLLMAPI
import ai.jetbrains.code.prompt.executor.model.CodePromptExecutor
import ai.jetbrains.code.prompt.text.TextContentBuilder
import ai.jetbrains.code.prompt.text.text
import kotlinx.coroutines.CoroutineScope

/**
 * An agent that runs in this process: [strategy] with the tools of [toolRegistry], talking to the
 * LLM through [promptExecutor]. Each [run] ends with the [eventHandler] told of the result or error;
 * the agent's work runs in [scope]. [installFeatures] installs features before the first run.
 */
public class KotlinAIAgent(
    private val toolRegistry: ToolRegistry,
    private val strategy: LocalAgentStrategy,
    private val eventHandler: EventHandler,
    private val agentConfig: LocalAgentConfig,
    promptExecutor: CodePromptExecutor,
    scope: CoroutineScope,
    private val installFeatures: suspend FeatureContext.() -> Unit = {},
) {
    private val engine = LocalAIAgentsEngine(GrazieLLMAPI(promptExecutor), scope)
    private val pipeline = AIAgentPipeline()
    private var featuresInstalled = false

    public suspend fun run(input: String) {
        if (!featuresInstalled) {
            FeatureContext().installFeatures()
            featuresInstalled = true
        }
        LocalAIAgentsRunner(engine, toolRegistry, strategy, eventHandler, agentConfig, pipeline).run(input)
    }

    public suspend fun run(build: TextContentBuilder.() -> Unit): Unit = run(text(build))

    /** Installs features into the agent. */
    public inner class FeatureContext internal constructor() {
        public fun <Config : FeatureConfig, Feature> install(feature: KotlinAIAgentFeature<Config, Feature>, configure: Config.() -> Unit = {}) {
            feature.install(feature.createInitialConfig().apply(configure), pipeline)
        }
    }
}
