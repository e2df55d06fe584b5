/*
 * Answers a free-form question about a repository by running a tool-using LLM agent loop and
 * returning its final text. Each AgentQuery builds one tool registry (find, explain, file summary,
 * read and list tools over the read-only file system) and one engine, and every execute call
 * reuses both. Each execute call builds its own agent graph, system prompt and result-capturing
 * event handler, runs the agent, then suspends until the handler supplies an answer. The optional
 * path narrows the question in both the system prompt and the user message.
 */
package ai.grazie.code.agents.micro.query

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
import ai.grazie.code.agents.micro.query.explain.AgentExplain
import ai.grazie.code.agents.micro.query.explain.AgentExplainTool
import ai.grazie.code.agents.micro.query.find.AgentFind
import ai.grazie.code.agents.micro.query.find.AgentFindTool
import ai.grazie.code.features.reposum.RepoSum
import ai.grazie.code.features.reposum.RepoSumTools
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.tool.read.FileSystemReadTools
import ai.grazie.code.files.tool.utils.link
import ai.grazie.code.prompt.agents.trajectory
import ai.grazie.model.llm.profile.AnthropicProfileIDs
import ai.grazie.model.llm.prompt.LLMPromptID
import ai.jetbrains.code.prompt.dsl.prompt
import ai.jetbrains.code.prompt.executor.model.CodePromptExecutor
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope

/**
 * Holds the repository root, read-only file system, prompt executor and the find and explain
 * sub-agents that the tools and engine below are built from.
 */
class AgentQuery<Path : Any>(
    private val root: Path,
    internal val fs: FileSystemProvider.ReadOnly<Path>,
    private val handler: EventHandler,
    internal val executor: CodePromptExecutor,
    internal val explain: AgentExplain<Path>,
    internal val find: AgentFind<Path>,
    private val cs: CoroutineScope
) {
    /**
     * All tools sit in a single stage, matching the single stage of the agent graph in execute, so
     * the model may call any of them at any step.
     */
    private val tools: ToolRegistry = ToolRegistry {
        stage {
            tool(AgentExplainTool(explain, fs))
            tool(AgentFindTool(find, fs))
            with(RepoSumTools) {
                file(RepoSum(executor, fs), fs)
            }
            with(FileSystemReadTools) {
                read(fs)
                list(fs)
            }
        }
    }

    /**
     * Built once per instance on the caller's coroutine scope, so concurrent execute calls share
     * this engine.
     */
    private val engine = LocalAIAgentsEngine(GrazieLLMAPI(executor), cs)

    /**
     * Returns the agent's final answer, or the fallback text when the reported result is null.
     */
    suspend fun execute(query: String, path: Path? = null): String {
        // Nullable because the reported result may be null, and completed only from the event
        // handler below rather than from the return value of run.
        val result = CompletableDeferred<String?>()

        // Wraps the caller's handler and adds result capture; since CompletableDeferred accepts
        // only its first completion, any later result reports are ignored.
        val eventHandler = EventHandler(handler) {
            handleResult { result.complete(it) }
        }

        // Graph loop: the input goes to the model, and a plain reply finishes the run while a tool
        // call runs the tool and sends its result back. For example, two tool calls followed by an
        // answer trace start, send input, execute, send result, execute, send result, finish.
        val agent = agent("query") {
            stage {
                val nodeSendInput by nodeLLMSendStageInput()
                val nodeExecuteTool by nodeExecuteTool()
                val nodeSendToolResult by nodeLLMSendToolResult()

                edge(nodeStart forwardTo nodeSendInput)
                // The conditions all return true, so the branch depends only on whether the model
                // answered with text or with a tool call.
                edge(nodeSendInput forwardTo nodeFinish onAssistantMessage { true })
                edge(nodeSendInput forwardTo nodeExecuteTool onToolCall { true })
                edge(nodeExecuteTool forwardTo nodeSendToolResult)
                edge(nodeSendToolResult forwardTo nodeFinish onAssistantMessage { true })
                edge(nodeSendToolResult forwardTo nodeExecuteTool onToolCall { true })
            }
        }

        // The limit of 50 iterations bounds how many times the tool loop above can repeat.
        val config = LocalAgentConfig(
            prompt = prompt(AnthropicProfileIDs.claude_3_7_Sonnet, LLMPromptID("code-engine-query-agent")) {
                system {
                    +"You are a skilled code analyst focused on finding and explaining code elements effectively. Your goal is to provide precise, contextual answers while following a systematic investigation approach."
                    newline()
                    +"AVAILABLE TOOLS:"
                    +"1. agent-find: Locate code elements and patterns"
                    +"2. agent-explain: Analyze and explain code semantics"
                    +"3. read-file: Access file contents"
                    +"4. list-folder: Explore directory structures"
                    +"5. file-summary: Get high-level file analysis"
                    newline()
                    +"ANALYSIS WORKFLOW:"
                    +"1. INVESTIGATION PHASE"
                    +"   - Analyze the query to determine if it requires finding or explaining"
                    +"   - Identify key search terms and context requirements"
                    +"   - Plan the appropriate tool sequence"
                    +"2. EXPLORATION PHASE"
                    +"   - For find queries:"
                    +"     * Use agent-find to locate specific code elements"
                    +"     * Verify results with read-file for context"
                    +"     * Include file paths and line numbers"
                    +"   - For explain queries:"
                    +"     * Use agent-explain for semantic analysis"
                    +"     * Cross-reference with related files"
                    +"     * Build comprehensive context"
                    +"3. SYNTHESIS PHASE"
                    +"   - Organize findings logically"
                    +"   - Provide clear references and examples"
                    +"   - Include relevant relationships and dependencies"
                    +"   - Ensure completeness and accuracy"
                    newline()
                    +"RESPONSE FORMAT:"
                    +"1. Summary"
                    +"   - Clear answer to the main query"
                    +"   - Key findings and insights"
                    +"2. Details"
                    +"   - Specific locations and references"
                    +"   - Relevant code snippets when needed"
                    +"   - Contextual explanations"
                    +"   - Related components and dependencies"
                    +"3. Additional Context"
                    +"   - Related files or patterns"
                    +"   - Usage examples if relevant"
                    +"   - Potential considerations"
                    newline()
                    +"KEY PRINCIPLES:"
                    +"- Be precise with locations and references"
                    +"- Provide complete context for explanations"
                    +"- Follow code hierarchy and relationships"
                    +"- Include concrete examples where helpful"
                    +"- Maintain clarity and conciseness"
                    +"- Verify findings before reporting"
                    +"EXAMPLE TRAJECTORIES:"
                    // Each stored example is rendered as a trajectory into the system prompt,
                    // showing the model sample tool-call sequences.
                    for (example in AgentQueryExamples.examples) {
                        trajectory(example)
                    }

                    // The focus line is added only when a path is given; otherwise the model
                    // relies on the current path in the user message.
                    if (path != null) {
                        newline()
                        +"Focus your analysis on the specified repository path: $path"
                    }
                }
            },
            maxAgentIterations = 50
        )

        val runner = LocalAIAgentsRunner(engine, tools, agent, eventHandler, config)

        // Turns the root into the text shown to the model as its starting location.
        val current = link(root, fs)
        // The user message carries the current location, the quoted question and, when given, the
        // target path.
        runner.run {
            +"Current path is $current"
            +"Answer the following question:"
            // Quoting keeps the raw question set apart from the surrounding instructions.
            quote(query)
            if (path != null) {
                +"In the following repository path: $path"
            }
        }

        // Waits for the handler-completed deferred, since the answer arrives through events.
        return result.await() ?: "No answer found"
    }
}
