/*
 * Runs a text micro agent once: execute builds a KotlinAIAgent from the prompt, tools and strategy
 * that subclasses supply, and passes it to the caller's body. It then returns the text reported
 * through the agent's result event. The caller's event handler is wrapped so that a result or an
 * error completes a shared deferred, and an error completes it with null. Subclasses may override
 * features to install agent features, and maxAgentIterations to change the iteration limit.
 */
package ai.grazie.code.agents.micro.base

import ai.grazie.code.agents.core.event.EventHandler
import ai.grazie.code.agents.core.exception.UnexpectedServerException
import ai.grazie.code.agents.core.tools.ToolRegistry
import ai.grazie.code.agents.local.KotlinAIAgent
import ai.grazie.code.agents.local.agent.LocalAgentConfig
import ai.grazie.code.agents.local.agent.LocalAgentStrategy
import ai.grazie.code.agents.micro.MicroAgent
import ai.grazie.utils.mpp.LoggerFactory
import ai.grazie.utils.mpp.MPPLogger
import ai.grazie.utils.mpp.create
import ai.jetbrains.code.prompt.dsl.Prompt
import ai.jetbrains.code.prompt.executor.model.CodePromptExecutor
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.coroutineScope

abstract class AbstractMicroAgent(
    val id: String,
    val handler: EventHandler,
    val executor: CodePromptExecutor
) : MicroAgent.Text {
    companion object {
        private val logger: MPPLogger = LoggerFactory.create(MicroReactAgent::class)
    }

    open val maxAgentIterations: Int = 100
    protected open val features: suspend KotlinAIAgent.FeatureContext.() -> Unit = {}

    abstract val prompt: Prompt
    abstract val tools: ToolRegistry

    /**
     * Built anew on each access from the current prompt and iteration limit, so subclass overrides
     * of either are used.
     */
    protected val config get() = LocalAgentConfig(prompt, maxAgentIterations)
    protected abstract val strategy: LocalAgentStrategy

    override suspend fun execute(body: suspend (KotlinAIAgent) -> Unit): String? {
        val result = CompletableDeferred<String?>()
        // Wraps the user handler so the final result or error completes the deferred
        val eventHandler = EventHandler(handler) {
            handleResult {
                result.complete(it)
            }

            handleError { ex ->
                logger.info { "Error during execution: $ex" }
                result.complete(null)
                // The handler returns false only for UnexpectedServerException and true for any
                // other error.
                ex !is UnexpectedServerException
            }
        }
        // coroutineScope returns only after every coroutine launched in the agent's scope has
        // finished, so the await below runs after the agent is done.
        coroutineScope {
            KotlinAIAgent(
                toolRegistry = tools,
                strategy = strategy,
                eventHandler = eventHandler,
                agentConfig = config,
                promptExecutor = executor,
                scope = this
            ) {
                this.features()
            }.let { body(it) }
        }
        return result.await()
    }
}
