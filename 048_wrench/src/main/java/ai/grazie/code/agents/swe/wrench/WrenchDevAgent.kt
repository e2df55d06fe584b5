package ai.grazie.code.agents.swe.wrench

import ai.grazie.code.agents.core.event.EventHandler
import ai.grazie.code.agents.core.tools.ToolRegistry
import ai.grazie.code.agents.micro.base.MicroCodeReactAgent
import ai.grazie.code.agents.micro.base.ThinkTool
import ai.grazie.code.agents.micro.context.elemet.WrenchAgentContextElement
import ai.grazie.code.agents.micro.context.elemet.toMarkdown
import ai.grazie.code.agents.micro.query.find.FindMicroAgent
import ai.grazie.code.agents.micro.query.find.FindMicroAgentTool
import ai.grazie.code.agents.micro.query.find.RepoMapTools
import ai.grazie.code.agents.micro.query.search.WebSearchMicroAgent
import ai.grazie.code.agents.micro.query.search.WebSearchMicroAgentTool
import ai.grazie.code.exec.tools.ExecuteInShellTool
import ai.grazie.code.exec.tools.execute.ExecuteCommandFeature
import ai.grazie.code.features.repomap.RepoMap
import ai.grazie.code.features.rewrite.EditFileTool
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.tool.read.FileSystemReadTools
import ai.grazie.code.files.tool.write.FileSystemWriteTools
import ai.grazie.code.prompt.markdown.markdown
import ai.jetbrains.code.prompt.dsl.Prompt
import ai.jetbrains.code.prompt.dsl.prompt
import ai.jetbrains.code.prompt.executor.model.CodePromptExecutor
import ai.jetbrains.code.prompt.llm.JetBrainsAIModels
import fleet.com.jetbrains.lang.syntax.SyntaxNode

/**
 * WrenchDevAgent is an agent that takes a query describing the intended changes
 * and implements the specified modifications in the codebase.
 *
 * It works directly with the file system through read, write and edit tools, can run shell
 * commands, consult the repository map, delegate lookups to a find agent and, when available,
 * to a web search agent.
 */
class WrenchDevAgent<Path>(
    val root: Path,
    private val search: WebSearchMicroAgent?,
    private val find: FindMicroAgent<Path>,
    private val exec: ExecuteCommandFeature<Path>,
    private val fs: FileSystemProvider.ReadWrite<Path>,
    private val repoMap: RepoMap<Path, SyntaxNode>,

    handler: EventHandler,
    executor: CodePromptExecutor,
) : MicroCodeReactAgent(
    name = "dev",
    handler = handler,
    executor = executor,
) {
    /**
     * All tools are registered in a single stage, so every tool is offered to the model on every
     * iteration.
     */
    override val tools: ToolRegistry = ToolRegistry {
        stage {
            with(FileSystemReadTools) {
                all(fs)
            }
            with(FileSystemWriteTools) {
                all(fs)
                // The edit tool runs on the same prompt executor as the agent itself.
                tool(EditFileTool(executor, false, fs))
            }
            tool(ExecuteInShellTool(exec, executor, fs))
            with(RepoMapTools) {
                relevantFiles(root, repoMap, fs)
                relatedFiles(root, repoMap, fs)
            }
            tool(ThinkTool)
            tool(FindMicroAgentTool(find, fs))

            // The web search tool is registered only when a search agent is supplied. Without one,
            // the model is never offered that tool.
            if (search != null) {
                tool(WebSearchMicroAgentTool(search))
            }
        }
    }

    /**
     * This caps the number of reasoning and tool-call rounds per request at 500.
     */
    override val maxAgentIterations: Int = 500

    /**
     * The system prompt is tied to this model. The text below refers to ThinkTool by its name
     * property, so the prompt follows a renamed tool.
     */
    override val prompt: Prompt = prompt(JetBrainsAIModels.Anthropic.sonnet_3_7, "code-engine-dev-agent") {
        system {
            markdown {
                +"You are a highly skilled programmer tasked with updating provided code base in line with the provided task."
                +"You must use the '${ThinkTool.name}' tool between each other tool call."

                h2("PHASED DEVELOPMENT WORKFLOW")
                +"The phases of the development workflow are outlined below:"
                newline()

                numbered {
                    // Phases appear in the prompt in the order of DevPhases.
                    DevPhases.forEach { +it }
                }
                newline()

                h2("KEY PRINCIPLES")
                bulleted {
                    // Principles appear as bullets in the order of KeyPrinciples.
                    KeyPrinciples.forEach { +it }
                }
                newline()

                h2("RESPONSE FORMAT")
                +"Outline what has been done, how and what steps were made"
            }
        }
    }

    /**
     * The request text is "query", or "query", a blank line, then "context". For example, "Add X"
     * with "ctx" gives "Add X\n\nctx".
     */
    @Deprecated("use execute(query: String, context: Iterable<WrenchAgentContextElement>) instead, this method will be private in the future")
    suspend fun execute(query: String, context: String? = null): String = execute {
        // The context, when given, follows the query in the request
        val request = if (context == null) query else "$query\n\n$context"
        // If the execute block yields null, the fixed failure message is returned instead, so
        // callers never receive null.
        ask(request)
    } ?: "Failed to develop code"

    /**
     * Executes development operations with the provided query and context elements.
     *
     * This method serves as the public entry point for using the WrenchDevAgent. It converts
     * the context elements into a markdown string and delegates to the string-based execute
     * implementation.
     *
     * @param query A detailed description of the requested changes
     * @param context List of context elements providing additional information
     * @return The agent's description of the changes made, or a failure message
     */
    suspend fun execute(query: String, context: Iterable<WrenchAgentContextElement>): String =
        execute(query, context.toMarkdown())
}
