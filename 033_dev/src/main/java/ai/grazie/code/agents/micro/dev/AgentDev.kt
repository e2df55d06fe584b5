/*
 * Runs a development agent that takes a natural-language request, talks to the language model and
 * executes the tools it asks for until the model returns a plain answer. Each call to execute
 * builds a small graph: setup, then sending the input, then a loop between running a tool and
 * sending its result back. Which edge is taken depends only on the message type the model returns.
 * The tool registry and engine are built once per instance and shared by all calls. The final text
 * reaches the caller through a deferred value that the event handler receives.
 */
package ai.grazie.code.agents.micro.dev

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
import ai.grazie.code.agents.micro.exec.AgentExec
import ai.grazie.code.agents.micro.plan.AgentPlan
import ai.grazie.code.agents.micro.query.explain.AgentExplain
import ai.grazie.code.agents.micro.query.find.AgentFind
import ai.grazie.code.agents.micro.rewrite.AgentWrite
import ai.grazie.code.files.model.FileSearchProvider
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.TextSearchProvider
import ai.grazie.code.files.prompt.link
import ai.grazie.code.files.vfs.VirtualPath
import ai.grazie.model.llm.profile.AnthropicProfileIDs
import ai.grazie.model.llm.prompt.LLMPromptID
import ai.grazie.utils.mpp.getSuitableForIO
import ai.jetbrains.code.prompt.message.Message.Assistant as AssistantMessage
import ai.jetbrains.code.prompt.message.Message.Tool as ToolMessage
import ai.jetbrains.code.prompt.executor.model.CodePromptExecutor
import ai.jetbrains.code.prompt.dsl.prompt
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers

/**
 * Agent for code development.
 */
public class AgentDev<Path>(
    private val root: VirtualPath,

    internal val explain: AgentExplain<VirtualPath>,
    internal val find: AgentFind<VirtualPath>,
    internal val plan: AgentPlan<VirtualPath>,
    internal val rewrite: AgentWrite<VirtualPath>,
    internal val exec: AgentExec<*, Path>,

    internal val fs: FileSystemProvider.ReadWrite<VirtualPath>,
    internal val textSearch: TextSearchProvider.Regex<VirtualPath>,
    internal val fileSearch: FileSearchProvider<VirtualPath>,

    private val handler: EventHandler,

    private val executor: CodePromptExecutor,
) {
    /**
     * The registry has one stage built by toolsStage from this instance, so the tools can reach
     * the sub-agents and providers passed to the constructor.
     */
    private val tools = ToolRegistry { stage { toolsStage(this@AgentDev) } }

    /**
     * Created once, so every execute call shares the same executor, Kotlin execution engine and IO
     * dispatcher.
     */
    private val engine = LocalAIAgentsEngine(executor, LocalAIAgentKotlinExecutionEngine(), Dispatchers.getSuitableForIO())

    /**
     * Develops code according to [query], optionally focusing on the repository [path].
     *
     * Returns the result reported by the agent, or a failure message if there is none.
     */
    public suspend fun execute(
        query: String,
        path: Path? = null,
    ): String {
        // Handed to the event handler and awaited at the end; a null value means no result was
        // reported.
        val result = CompletableDeferred<String?>()

        // The graph is rebuilt on every call, so no node state carries over between requests.
        val agent = agent("dev") {
            stage {
                val nodes = defineNodes {
                    object : AgentNodeDefinition {
                        val setup = setup()
                        val sendInput = sendInput()
                        val callTool = executeTool()
                        val sendToolResult = sendToolResult()
                    }
                }

                connect(nodes) {
                    edge(nodes.start forwardTo nodes.setup)
                    edge(nodes.setup forwardTo nodes.sendInput)

                    // An assistant reply ends the run with its text, while a tool call is routed
                    // to callTool in the form of its signature.
                    edge((nodes.sendInput forwardTo nodes.finish).onIsInstance(AssistantMessage::class).transformed { it.content })
                    edge((nodes.sendInput forwardTo nodes.callTool).onIsInstance(ToolMessage.Call::class).transformed { it.signature() })

                    // Every tool execution is followed by sending its result back to the model.
                    edge(nodes.callTool forwardTo nodes.sendToolResult)

                    // The model's reply to a tool result branches the same way as after sendInput,
                    // so tool calls repeat until a plain answer arrives.
                    edge((nodes.sendToolResult forwardTo nodes.finish).onIsInstance(AssistantMessage::class).transformed { it.content })
                    edge((nodes.sendToolResult forwardTo nodes.callTool).onIsInstance(ToolMessage.Call::class).transformed { it.signature() })
                }
            }
        }

        // executeConfig(path) supplies the prompt content, and maxAgentIterations caps the tool
        // loop at 100 iterations.
        val config = LocalAgentConfig(prompt(AnthropicProfileIDs.claude_3_7_Sonnet, LLMPromptID("code-engine-dev-agent")) {
            executeConfig(path)()
        }, maxAgentIterations = 100)

        // The user message lists the root link, then the quoted query, and adds the focus line
        // only when a path was given.
        LocalAIAgentsRunner(engine, tools, agent, EventHandler(handler) { executeEventHandler(result) }, config).run {
            +"Current path is ${root.link(fs)}"

            +"Develop code according to the following requirements:"
            quote(query)

            if (path != null) {
                +"Focus on the following repository path: $path"
            }
        }

        // For example, if the deferred completes with null, the caller receives "Failed to develop
        // code".
        return result.await() ?: "Failed to develop code"
    }
}
