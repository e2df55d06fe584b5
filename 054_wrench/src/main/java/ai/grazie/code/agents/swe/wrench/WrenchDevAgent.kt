/*
 * Defines a ReAct-style development agent that works on the project under root. Its tool registry
 * groups folder listing, file reading, file writing and editing, shell execution, the think tool,
 * a find sub-agent and, optionally, web search into one stage. The ReAct config compresses history
 * and prefills each run with a two-level listing of root. The public execute wraps the query and
 * optional context in a markdown message. It returns the agent's answer, or a fixed failure
 * string.
 */
package ai.grazie.code.agents.swe.wrench

import ai.grazie.code.agents.core.event.EventHandler
import ai.grazie.code.agents.core.tools.ToolRegistry
import ai.grazie.code.agents.local.strategies.react.ReActStrategy
import ai.grazie.code.agents.micro.base.MicroReactAgent
import ai.grazie.code.agents.micro.context.elemet.WrenchAgentContextElement
import ai.grazie.code.agents.micro.context.elemet.toMarkdown
import ai.grazie.code.agents.micro.prefill.model.prefill
import ai.grazie.code.agents.micro.query.find.FindMicroAgent
import ai.grazie.code.agents.micro.query.find.FindMicroAgentTool
import ai.grazie.code.agents.micro.query.search.WebSearchMicroAgent
import ai.grazie.code.agents.micro.query.search.WebSearchMicroAgentTool
import ai.grazie.code.agents.micro.tool.ThinkTool
import ai.grazie.code.agents.micro.utils.CODE_AGENT_COMPRESSION
import ai.grazie.code.agents.micro.utils.CODE_AGENT_TOO_BIG
import ai.grazie.code.exec.tools.ExecuteInShellTool
import ai.grazie.code.exec.tools.execute.ExecuteCommandFeature
import ai.grazie.code.features.edit.EditFileTool
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.tool.read.ListFolderTool
import ai.grazie.code.files.tool.read.ReadFilesTool
import ai.grazie.code.files.tool.write.FileSystemWriteTools
import ai.grazie.code.prompt.markdown.markdown
import ai.jetbrains.code.prompt.dsl.Prompt
import ai.jetbrains.code.prompt.dsl.prompt
import ai.jetbrains.code.prompt.executor.model.CodePromptExecutor
import ai.jetbrains.code.prompt.llm.JetBrainsAIModels

class WrenchDevAgent<Path>(
    val root: Path,
    private val search: WebSearchMicroAgent?,
    private val find: FindMicroAgent<Path>,
    private val exec: ExecuteCommandFeature<Path>,
    private val fs: FileSystemProvider.ReadWrite<Path>,
    handler: EventHandler,
    executor: CodePromptExecutor,
) : MicroReactAgent(
    name = "dev",
    handler = handler,
    executor = executor,
) {
    /**
     * The list tool is held in a field so the prefill below can execute the same instance that is
     * registered in the stage.
     */
    private val list = ListFolderTool(fs)
    private val read = ReadFilesTool(fs)

    override val tools: ToolRegistry = ToolRegistry {
        stage {
            tool(list)
            tool(read)

            with(FileSystemWriteTools) {
                mkdirs(fs)
                delete(fs)
                move(fs)

                tool(EditFileTool(fs))
            }

            tool(ExecuteInShellTool(exec, executor, fs))

            tool(ThinkTool)

            tool(FindMicroAgentTool(find, fs))

            // Web search is registered only when a search agent was supplied; with null, the agent
            // simply has no web search tool.
            if (search != null) tool(WebSearchMicroAgentTool(search))
        }
    }

    override val react: ReActStrategy.Config = ReActStrategy.Config(
        history = ReActStrategy.Config.History(
            strategy = CODE_AGENT_COMPRESSION,
            maxMessageSize = CODE_AGENT_TOO_BIG,
        ),
        prefill = ReActStrategy.Config.Prefill { e, _ ->
            e.prefill {
                // As prefill, runs the listing tool on root's absolute path with depth 2, so the
                // top two levels of the project tree are available from the start.
                execute(
                    list, ListFolderTool.Args(
                        path = fs.toAbsolutePathString(root),
                        depth = 2,
                    )
                )
            }
        },
    )

    override val maxAgentIterations: Int = 500

    override val prompt: Prompt = prompt(
        model = JetBrainsAIModels.Anthropic.sonnet_4_0,
        id = "code-engine-dev-agent",
    ) {
        // The system message comes entirely from DevSystemPrompt, so editing that builder changes
        // every run of this agent.
        system(DevSystemPrompt)
    }

    /**
     * Receives the query for development and optional context to follow
     */
    suspend fun execute(query: String, context: List<WrenchAgentContextElement> = emptyList()): String {
        // When the base execute yields null, the elvis at the end substitutes a fixed message, so
        // callers always receive a String.
        return execute { e ->
            e.run {
                markdown {
                    h1("QUERY")
                    +query

                    // The CONTEXT section is emitted only for a non-empty list; with the default
                    // empty list, the message holds just the query and the project location.
                    if (context.isNotEmpty()) {
                        h1("CONTEXT")
                        +context.toMarkdown()
                    }

                    +"Project is located at $root"
                }
            }
        } ?: "Failed to develop code"
    }
}
