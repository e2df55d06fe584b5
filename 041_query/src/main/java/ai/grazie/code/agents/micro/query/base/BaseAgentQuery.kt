/*
 * Answers one question with an LLM agent that can read, list and search files, summarize files
 * with RepoSum and, when given, query Embark, and returns the agent's final text. The tool
 * registry and engine are built once per instance and reused by every execute call; the agent
 * graph, prompt, config and runner are built fresh per call. The answer leaves the runner through
 * the event handler's handleResult callback, which completes a deferred that execute awaits.
 * Subclasses supply only the prompt id and system prompt text.
 */
package ai.grazie.code.agents.micro.query.base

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
import ai.grazie.code.agents.micro.query.model.AgentQueryEffort
import ai.grazie.code.features.embark.EmbarkQuery
import ai.grazie.code.features.embark.tool.EmbarkTools
import ai.grazie.code.features.reposum.RepoSum
import ai.grazie.code.features.reposum.RepoSumTools
import ai.grazie.code.files.model.FileSearchProvider
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.TextSearchProvider
import ai.grazie.code.files.tool.FileSearchTools
import ai.grazie.code.files.tool.read.FileSystemReadTools
import ai.grazie.code.files.tool.utils.link
import ai.grazie.code.files.tool.TextSearchTools
import ai.grazie.model.llm.prompt.LLMPromptID
import ai.jetbrains.code.prompt.text.TextContentBuilder
import ai.jetbrains.code.prompt.executor.model.CodePromptExecutor
import ai.jetbrains.code.prompt.dsl.prompt
import ai.jetbrains.code.prompt.params.LLMParams
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope

/**
 * Common base for query agents. Encapsulates shared agent setup (tools, engine, agent graph,
 * config) so subclasses only need to supply the prompt id and system prompt.
 */
abstract class BaseAgentQuery<Path : Any>(
    protected val root: Path,
    protected val fs: FileSystemProvider.ReadOnly<Path>,
    protected val textSearch: TextSearchProvider.Regex<Path>,
    protected val fileSearch: FileSearchProvider<Path>,
    protected val embark: EmbarkQuery<Path>?,
    protected val handler: EventHandler,
    protected val executor: CodePromptExecutor,
    private val cs: CoroutineScope,
) {
    /**
     * The `as` cast throws ClassCastException at construction if fs does not also implement
     * Serialization.
     */
    protected val serialization = fs as FileSystemProvider.Serialization<Path>

    protected abstract val promptId: LLMPromptID

    /**
     * Runs inside the system block before the optional context and path lines, so subclass text
     * always comes first in the system message.
     */
    protected abstract fun TextContentBuilder.addSystemPrompt()

    /**
     * All tools share one stage, matching the single stage of the agent graph; Embark tools are
     * registered only when embark is non-null.
     */
    protected val tools = ToolRegistry {
        stage {
            FileSystemReadTools.read(this, fs)
            FileSystemReadTools.list(this, fs)
            with(FileSearchTools) { tools(fileSearch, serialization, fs) }
            with(RepoSumTools) { file(RepoSum(executor, fs), fs) }
            with(TextSearchTools) { regex(textSearch, serialization) }
            embark?.let { with(EmbarkTools) { tools(it, fs) } }
        }
    }

    /**
     * Bound to the constructor's coroutine scope and shared by all runs of this instance.
     */
    protected val engine = LocalAIAgentsEngine(GrazieLLMAPI(executor), cs)

    suspend fun execute(
        query: String,
        context: String?,
        effort: AgentQueryEffort,
        path: Path? = null,
    ): String {
        // Nullable so a null result from handleResult maps to the fallback reply at return.
        val result = CompletableDeferred<String?>()
        // Wraps the caller's handler so its events still arrive, adding only the hook that
        // completes the deferred.
        val eventHandler = EventHandler(handler) { handleResult { result.complete(it) } }

        // The graph loops: input goes to the LLM, each tool call is executed and its result sent
        // back, until an assistant message routes to finish.
        val agent = agent("query") {
            stage {
                // Node names come from the delegated property names
                val nodeSendInput by nodeLLMSendStageInput()
                val nodeExecuteTool by nodeExecuteTool()
                val nodeSendToolResult by nodeLLMSendToolResult()
                edge(nodeStart forwardTo nodeSendInput)
                edge(nodeSendInput forwardTo nodeFinish onAssistantMessage { true })
                edge(nodeSendInput forwardTo nodeExecuteTool onToolCall { true })
                edge(nodeExecuteTool forwardTo nodeSendToolResult)
                edge(nodeSendToolResult forwardTo nodeFinish onAssistantMessage { true })
                // A reply with another tool call loops back, so chained tool calls repeat this
                // cycle.
                edge(nodeSendToolResult forwardTo nodeExecuteTool onToolCall { true })
            }
        }

        // Model id and temperature come from effort, so effort chooses both model and sampling.
        val promptBuilder = prompt(effort.modelId, promptId, LLMParams(temperature = effort.temperature)) {
            system {
                addSystemPrompt()
                // Context is quoted only when non-null.
                context?.let {
                    +"Use the following context for your analysis:"
                    quote(it)
                }
                path?.let {
                    +"Focus your efforts on the specified repository path: $path"
                }
            }
        }

        // effort.maxIterations is handed to the runner's config with the prompt.
        val config = LocalAgentConfig(promptBuilder, effort.maxIterations)
        val runner = LocalAIAgentsRunner(engine, tools, agent, eventHandler, config)
        // Gives the agent a reference to the root it can use in paths.
        val current = link(root, fs)
        runner.run {
            +"Current path is $current"
            +"Answer the following question:"
            quote(query)
            path?.let { +"In the following repository path: $path" }
        }
        // Suspends until handleResult completes the deferred; a null result becomes "No answer
        // found".
        return result.await() ?: "No answer found"
    }
}
