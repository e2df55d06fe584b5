/*
 * Answers one natural-language query by running an LLM agent that can call tools over a sandboxed
 * file system and terminal, then returns the agent's final text. The tool registry and engine are
 * built once per instance and shared by every call. Each execute call builds a fresh prompt
 * config, agent graph, runner and result slot. The final answer arrives through the event handler,
 * not as a return value of the runner.
 */
package ai.grazie.code.agents.micro.exec

import ai.grazie.code.agents.core.event.EventHandler
import ai.grazie.code.agents.core.tools.ToolRegistry
import ai.grazie.code.agents.local.LocalAIAgentsRunner
import ai.grazie.code.agents.local.agent.LocalAgentConfig
import ai.grazie.code.agents.local.dsl.builders.agent
import ai.grazie.code.agents.local.dsl.builders.forwardTo
import ai.grazie.code.agents.local.dsl.extensions.nodeExecuteTool
import ai.grazie.code.agents.local.dsl.extensions.nodeLLMSendStageInput
import ai.grazie.code.agents.local.dsl.extensions.nodeLLMSendToolResult
import ai.grazie.code.agents.local.dsl.extensions.onAssistantMessage
import ai.grazie.code.agents.local.dsl.extensions.onToolCall
import ai.grazie.code.agents.local.engine.LocalAIAgentsEngine
import ai.grazie.code.agents.local.llm.GrazieLLMAPI
import ai.grazie.code.exec.model.TerminalExecutionProvider
import ai.grazie.code.files.model.FileSearchProvider
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.prompt.link
import ai.grazie.code.files.vfs.mapped.PathMapping
import ai.grazie.model.llm.profile.AnthropicProfileIDs
import ai.grazie.model.llm.prompt.LLMPromptID
import ai.grazie.utils.mpp.SuitableForIO
import ai.jetbrains.code.prompt.executor.model.CodePromptExecutor
import ai.jetbrains.code.prompt.dsl.prompt
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers

class AgentExec<HostPath, SandboxPath>(
    private val root: SandboxPath,

    internal val fs: FileSystemProvider.ReadWrite<SandboxPath>,
    fileSearch: FileSearchProvider<SandboxPath>,
    internal val mapping: PathMapping<HostPath, SandboxPath>,
    internal val terminal: TerminalExecutionProvider,

    private val handler: EventHandler,
    internal val executor: CodePromptExecutor,
) {
    /**
     * All tools sit in one stage built by toolStage. It is given this instance and the search
     * provider, so it can use the internal members fs, mapping, terminal and executor.
     */
    private val tools = ToolRegistry {
        stage {
            toolStage(this@AgentExec, fileSearch)
        }
    }
    private val engine = LocalAIAgentsEngine(
        GrazieLLMAPI(executor),
        Dispatchers.SuitableForIO,
    )

    suspend fun execute(query: String): String {
        val result = CompletableDeferred<String?>()
        // This wraps the caller's handler. Its result callback completes the deferred that the
        // last line awaits, which links the runner's events to execute's return value.
        val eventHandler = EventHandler(handler) {
            handleResult { result.complete(it) }
        }
        val config = LocalAgentConfig(
            prompt(
                AnthropicProfileIDs.Claude_3_7_Sonnet,
                LLMPromptID("code-engine-exec-agent")
            ) {
                promptConfig()
            },
            50,
        )
        // Single stage: the LLM either answers directly or loops through tool calls until it answers
        val agent = agent("exec") {
            stage {
                val nodeSendInput by nodeLLMSendStageInput()
                val nodeExecuteTool by nodeExecuteTool()
                val nodeSendToolResult by nodeLLMSendToolResult()

                edge(nodeStart forwardTo nodeSendInput)

                edge(nodeSendInput forwardTo nodeFinish onAssistantMessage { true })
                edge(nodeSendInput forwardTo nodeExecuteTool onToolCall { true })
                // Each tool's output goes back to the model before the next edge is chosen. That
                // reply then decides whether the run finishes or calls another tool.
                edge(nodeExecuteTool forwardTo nodeSendToolResult)
                edge(nodeSendToolResult forwardTo nodeFinish onAssistantMessage { true })
                edge(nodeSendToolResult forwardTo nodeExecuteTool onToolCall { true })
            }
        }
        val runner = LocalAIAgentsRunner(engine, tools, agent, eventHandler, config)
        // The input gives the sandbox root as a link built from fs, then the instruction, then the
        // query as a quote.
        runner.run {
            +"Current path is at ${link(root, fs)}"
            +"Based on the following query, analyze, execute, and verify an appropriate command:"
            quote(query)
        }

        // If the result callback delivers null, the fixed failure text below is returned in its
        // place.
        return result.await() ?: "Command execution failed"
    }
}
