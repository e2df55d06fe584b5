/*
 * Runs one agent session per execute call: it builds an AIAgent from the subclass's prompt, model,
 * tools and strategy, hands it to the caller's body, then suspends until an event callback
 * completes a CompletableDeferred. A finished run returns its output text, and a failed run
 * rethrows its error.
 */
package ai.grazie.code.agents.micro.base

import ai.grazie.code.agents.micro.MicroAgent
import ai.koog.agents.core.agent.AIAgent
import ai.koog.agents.core.agent.config.AIAgentConfig
import ai.koog.agents.core.agent.entity.AIAgentStrategy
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
    val handler: EventHandlerConfig.() -> Unit,
    val executor: PromptExecutor
) : MicroAgent.Text {
    open val maxAgentIterations: Int = 100

    protected open val features: AIAgent.FeatureContext.() -> Unit = { }

    abstract val prompt: Prompt

    abstract val tools: ToolRegistry

    abstract val model: LLModel

    /**
     * A getter, so each read rebuilds the config from the current overrides instead of reading
     * abstract members while the base constructor runs.
     */
    protected val config: AIAgentConfig get() = AIAgentConfig(prompt, model, maxAgentIterations)

    protected abstract val strategy: AIAgentStrategy

    companion object {
        private val logger = KotlinLogging.logger {}
    }

    /**
     * The body must start the run on the agent it receives, because if neither callback fires,
     * await never returns. A null output is returned as an empty string.
     */
    override suspend fun execute(body: suspend (AIAgent) -> Unit): String {
        val result = CompletableDeferred<String>()

        val runner = AIAgent(
            executor = executor,
            strategy = strategy,
            agentConfig = config,
            toolRegistry = tools,
            installFeatures = {
                features()
                handleEvents {
                    // Runs before the completion callbacks are assigned, so those assignments come
                    // last.
                    handler()
                    // The agent's outcome (output or failure) is delivered through the deferred result
                    onAgentFinished = { _, output ->
                        result.complete(output ?: "")
                    }
                    onAgentRunError = { _, _, throwable ->
                        result.completeExceptionally(throwable)
                    }
                }
            }
        )

        body(runner)

        return result.await()
    }
}
