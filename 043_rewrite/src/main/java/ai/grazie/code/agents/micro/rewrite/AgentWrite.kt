/*
 * Runs an LLM agent for a query against a path, using a tool registry and an engine shared by all
 * calls. Each `execute` call builds a prompt config, a one-stage node graph and an event handler
 * tied to a deferred result. It then runs the agent and suspends until that result is set. The
 * graph sends the input, executes each tool call the model asks for and ends when the model
 * replies with assistant text.
 */
package ai.grazie.code.agents.micro.rewrite

import ai.grazie.code.agents.core.event.EventHandler
import ai.grazie.code.agents.core.tools.ToolRegistry
import ai.grazie.code.agents.local.LocalAIAgentsRunner
import ai.grazie.code.agents.local.agent.LocalAgentConfig
import ai.grazie.code.agents.local.dsl.AgentNodeDefinition
import ai.grazie.code.agents.local.dsl.builders.agent
import ai.grazie.code.agents.local.dsl.builders.forwardTo
import ai.grazie.code.agents.local.dsl.edge.signature
import ai.grazie.code.agents.local.engine.LocalAIAgentsEngine
import ai.grazie.code.agents.local.executor.LocalAIAgentKotlinExecutionEngine
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.model.llm.profile.AnthropicProfileIDs
import ai.grazie.model.llm.prompt.LLMPromptID
import ai.grazie.utils.mpp.suitableForIO
import ai.jetbrains.code.prompt.message.Message.Assistant as AssistantMessage
import ai.jetbrains.code.prompt.message.Message.Tool as ToolMessage
import ai.jetbrains.code.prompt.executor.model.CodePromptExecutor
import ai.jetbrains.code.prompt.dsl.prompt
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers

public class AgentWrite<Path>(
    private val root: Path,
    private val fs: FileSystemProvider.ReadWrite<Path>,
    private val handler: EventHandler,
    private val executor: CodePromptExecutor,
) {
    /**
     * Built once per instance and reused by every `execute` call; `toolStage` receives this
     * instance itself.
     */
    private val tools: ToolRegistry = ToolRegistry {
        stage {
            toolStage(this@AgentWrite)
        }
    }

    /**
     * Shared across calls and runs agent work on the IO-suited dispatcher rather than the caller's
     * context.
     */
    private val engine: LocalAIAgentsEngine = LocalAIAgentsEngine(
        promptExecutor = executor,
        executionEngine = LocalAIAgentKotlinExecutionEngine(),
        dispatcher = Dispatchers.suitableForIO
    )

    public suspend fun execute(query: String, path: Path): String {
        // Nullable, so the handler from `executeEventHandler` can report a run without an answer
        // as null.
        val result = CompletableDeferred<String?>()
        // Combines the caller's handler with the one that completes `result`, so both see the
        // run's events.
        val eventHandler = EventHandler(
            handler,
            executeEventHandler(result)
        )

        // `maxIterations` of 50 bounds how long the call-tool loop may run.
        val config = LocalAgentConfig(
            prompt = prompt(
                initialPromptID = LLMPromptID("code-write-agent"),
                modelId = AnthropicProfileIDs.Claude_3_7_Sonnet,
                config = executeConfig
            ),
            maxIterations = 50
        )

        val localAgent = agent("rewrite") {
            stage {
                val nodes = defineNodes {
                    object : AgentNodeDefinition {
                        val setup = setup()
                        val sendInput = sendInput()
                        val callTool = executeTool()
                        val sendToolResult = sendToolResult()
                    }
                }

                // Loop: send input, execute requested tools until the model answers with plain text
                connect(nodes) {
                    edge(start.forwardTo(setup))

                    edge(setup.forwardTo(sendInput))

                    // After the input, an assistant message ends the run with its text, while a
                    // tool call is turned into its signature and sent to `callTool`.
                    edge(
                        sendInput.forwardTo(finish)
                            .onIsInstance(AssistantMessage::class)
                            .transformed { message -> message.content }
                    )
                    edge(
                        sendInput.forwardTo(callTool)
                            .onIsInstance(ToolMessage.Call::class)
                            .transformed { call -> call.signature() }
                    )

                    edge(callTool.forwardTo(sendToolResult))

                    // These edges repeat the routing of `sendInput`, so the model can chain tool
                    // calls one after another until it replies with text.
                    edge(
                        sendToolResult.forwardTo(finish)
                            .onIsInstance(AssistantMessage::class)
                            .transformed { message -> message.content }
                    )
                    edge(
                        sendToolResult.forwardTo(callTool)
                            .onIsInstance(ToolMessage.Call::class)
                            .transformed { call -> call.signature() }
                    )
                }
            }
        }

        // A new runner is built for each call because the agent graph, handler and config are
        // built for each call.
        val runner = LocalAIAgentsRunner(engine, tools, localAgent, eventHandler, config)
        runner.run(executeRun(path, this, query))

        // If `result` holds null, the caller gets "File rewriting failed" rather than null.
        return result.await() ?: "File rewriting failed"
    }
}
