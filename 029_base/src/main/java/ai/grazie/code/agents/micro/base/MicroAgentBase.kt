/*
 * Runs a tool-using model conversation as a one-stage graph and returns the model's final text
 * reply. Subclasses supply the tools and prompt. execute builds an agent in its own coroutine
 * scope, lets the caller's body drive it, and then waits for the result or error reported through
 * the event handler. The graph loops between model replies and tool calls, compressing the history
 * when it grows too large. At the end it stores the conversation in history, so later runs on the
 * same instance continue from it.
 */
package ai.grazie.code.agents.micro.base

import ai.grazie.code.agents.core.event.EventHandler
import ai.grazie.code.agents.core.tools.ToolRegistry
import ai.grazie.code.agents.local.KotlinAIAgent
import ai.grazie.code.agents.local.agent.LocalAgentConfig
import ai.grazie.code.agents.local.agent.LocalAgentStrategy
import ai.grazie.code.agents.local.dsl.builders.forwardTo
import ai.grazie.code.agents.local.dsl.builders.strategy
import ai.grazie.code.agents.local.dsl.extensions.HistoryCompressionStrategy
import ai.grazie.code.agents.local.dsl.extensions.nodeExecuteTool
import ai.grazie.code.agents.local.dsl.extensions.nodeLLMCompressHistory
import ai.grazie.code.agents.local.dsl.extensions.nodeLLMSendStageInput
import ai.grazie.code.agents.local.dsl.extensions.nodeLLMSendToolResult
import ai.grazie.utils.mpp.LoggerFactory
import ai.grazie.utils.mpp.MPPLogger
import ai.grazie.utils.mpp.create
import ai.jetbrains.code.prompt.dsl.Prompt
import ai.jetbrains.code.prompt.executor.model.CodePromptExecutor
import ai.jetbrains.code.prompt.message.Message
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.coroutineScope

abstract class MicroAgentBase(
    id: String,
    val handler: EventHandler,
    val executor: CodePromptExecutor,
    val online: Boolean = false
) {
    protected open val iterations: Int = 100

    protected abstract val tools: ToolRegistry
    protected abstract val prompt: Prompt

    /**
     * Built lazily so that the abstract prompt and the overridable iterations are read after the
     * subclass is initialised; reading them in the base constructor would see them still unset.
     */
    private val config by lazy { LocalAgentConfig(prompt, iterations) }

    /**
     * Null until the first run reaches windDown; from then on, setup uses it in place of prompt.
     */
    internal var history: Prompt? = null

    protected suspend fun execute(body: suspend (KotlinAIAgent) -> Unit): String? {
        val resultDeferred = CompletableDeferred<String?>()
        // Combines the caller's handler with callbacks that settle resultDeferred with the agent's
        // result or its error.
        val eventHandler = EventHandler(handler) {
            handleResult { resultDeferred.complete(it) }
            handleError { resultDeferred.completeExceptionally(it) }
        }

        // coroutineScope returns only once body and every coroutine launched in this scope (which
        // the agent receives) have finished.
        coroutineScope {
            val agent = KotlinAIAgent(
                toolRegistry = tools,
                strategy = strategy,
                eventHandler = eventHandler,
                agentConfig = config,
                promptExecutor = executor,
                scope = this,
            )
            body(agent)
        }

        // Returns the reported result, or rethrows the reported error.
        return resultDeferred.await()
    }

    private val strategy: LocalAgentStrategy = strategy(id) {
        stage {
            // Restores the previously stored conversation before sending the input
            val setup by node<Unit, Unit>("setup") {
                llm.writeSession {
                    // The first run starts from the agent's prompt; later runs reuse what windDown
                    // stored.
                    rewritePrompt { history ?: it }
                }
            }

            val sendInput by nodeLLMSendStageInput()

            val callTool by nodeExecuteTool()
            val sendToolResult by nodeLLMSendToolResult()
            // Appends the tool result to the prompt without calling the model, so an oversized
            // prompt is compressed before the model sees it again.
            val saveToolResult by node<Message.Tool.Result, Unit> { toolResult ->
                llm.writeSession {
                    updatePrompt { tool { result(toolResult) } }
                }
            }

            val compress by nodeLLMCompressHistory<Unit>(
                strategy = HistoryCompressionStrategy.Chunked(20),
                preserveMemory = false,
            )

            val logCompressedHistory by node<Unit, Unit> {
                llm.readSession {
                    logger.info { "Sending rewritten chat: $prompt" }
                }
            }

            // Passes the reply through unchanged while saving the whole conversation for the next
            // execute.
            val windDown by node<String, String> { output ->
                llm.readSession {
                    this@MicroAgentBase.history = prompt
                }
                output
            }

            edge(nodeStart forwardTo setup)
            edge(setup forwardTo sendInput)

            // A plain assistant reply ends the run, and only its text content reaches windDown.
            edge(
                (sendInput forwardTo windDown)
                    .onIsInstance(Message.Assistant::class).transformed { it.content }
            )
            edge(
                (sendInput forwardTo callTool)
                    .onIsInstance(Message.Tool.Call::class)
            )

            // A tool result goes to the model directly while the prompt is still small; edges are
            // tried in order, so an oversized history is saved and compressed before the
            // conversation continues.
            edge(callTool forwardTo sendToolResult onCondition { llm.readSession { prompt.isTooBig().not() } })
            edge(callTool forwardTo saveToolResult)
            edge(saveToolResult forwardTo compress onCondition { llm.readSession { prompt.isTooBig() } })
            edge(compress forwardTo logCompressedHistory)
            // After compression the conversation restarts at sendInput rather than sendToolResult,
            // since the tool result is already in the prompt.
            edge(logCompressedHistory forwardTo sendInput)

            edge(
                (sendToolResult forwardTo windDown)
                    .onIsInstance(Message.Assistant::class).transformed { it.content }
            )
            edge(
                (sendToolResult forwardTo callTool)
                    .onIsInstance(Message.Tool.Call::class)
            )

            edge(windDown forwardTo nodeFinish)
        }
    }

    // A prompt is too big when it has more than 75 messages or more than 200,000 characters in total
    internal fun Prompt.isTooBig(): Boolean {
        // For example, 76 short messages count as too big by the first test; 10 messages totalling
        // 250,000 characters count as too big by the second.
        return messages.size > 75 || messages.sumOf { it.content.length } > 200_000
    }

    companion object {
        private val logger: MPPLogger = LoggerFactory.create(MicroAgentBase::class)
    }
}
