/*
 * Base for text micro-agents. Subclasses supply the prompt, tools, model size and strategy, and
 * execute builds a fresh AIAgent from them. It then lets the caller drive that agent through body
 * and suspends until the run's outcome arrives. The model is resolved from the profile once, at
 * construction, while the config is rebuilt on each access. Completion and failure events both
 * complete a CompletableDeferred, so execute returns the String result, or null on failure.
 */
package ai.grazie.code.agents.micro.base

import ai.grazie.code.agents.micro.MicroAgent
import ai.grazie.code.agents.micro.profile.AgentLLMProfile
import ai.grazie.code.agents.micro.profile.LLMSize
import ai.koog.agents.core.agent.AIAgent
import ai.koog.agents.core.agent.GraphAIAgent
import ai.koog.agents.core.agent.config.AIAgentConfig
import ai.koog.agents.core.agent.entity.AIAgentGraphStrategy
import ai.grazie.code.agents.core.tools.ToolRegistry
import ai.koog.agents.features.eventHandler.feature.EventHandlerConfig
import ai.koog.agents.features.eventHandler.feature.handleEvents
import ai.jetbrains.code.prompt.dsl.Prompt
import ai.jetbrains.code.prompt.executor.model.CodePromptExecutor as PromptExecutor
import ai.jetbrains.code.prompt.llm.LLModel
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlinx.coroutines.CompletableDeferred

abstract class AbstractMicroAgent(
    val id: String,
    val handler: (EventHandlerConfig) -> Unit,
    val executor: PromptExecutor,
    val agentLLMProfile: AgentLLMProfile
) : MicroAgent.Text {
    open val maxAgentIterations: Int = 100

    /**
     * modelSize is read during base construction, so it must not rely on subclass state.
     */
    val model: LLModel = agentLLMProfile.getLLM(this.modelSize)

    abstract val prompt: Prompt
    abstract val tools: ToolRegistry
    abstract val modelSize: LLMSize

    protected open val features: GraphAIAgent.FeatureContext.() -> Unit = {}

    /**
     * Built fresh on each access, so prompt is read again for every execution.
     */
    protected val config get() = AIAgentConfig(this.prompt, model, this.maxAgentIterations)
    protected abstract val strategy: AIAgentGraphStrategy<String, String>

    /**
     * The event hooks are installed before body runs, so a run started inside body reports into
     * request. If nothing in body makes the agent complete or fail, await stays suspended until
     * the coroutine is cancelled.
     */
    override suspend fun execute(body: suspend AIAgent<String, String>.() -> Unit): String? {
        val request = CompletableDeferred<String?>()
        val runner = AIAgent(
            promptExecutor = executor,
            agentConfig = config,
            strategy = strategy,
            toolRegistry = this.tools,
        ) {
            features()

            handleEvents {
                handler(this)
                onAgentCompleted { context ->
                    val result = context.result
                    // A non-String result makes require throw inside the handler before request is
                    // completed.
                    require(result is String?) { "Result of type String? is expected but got ${result?.javaClass}" }
                    request.complete(result)
                }
                onAgentExecutionFailed { context ->
                    logger.info { "Error during execution: ${context.throwable}" }
                    // Failures are logged at info level and reported as null, so callers cannot
                    // tell a failed run from a run whose result was null.
                    request.complete(null)
                }
            }
        }

        runner.body()
        return request.await()
    }

    internal companion object {
        val logger = KotlinLogging.logger { }
    }
}
