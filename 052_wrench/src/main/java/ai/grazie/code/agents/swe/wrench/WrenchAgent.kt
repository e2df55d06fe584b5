/*
 * Runs a ReAct coding agent that changes a project under `root` through a set of file, shell,
 * search and thinking tools. All file tools share the one `fs` provider, and the shell tool also
 * gets `exec` and the prompt executor. Before the loop starts, the prefill step adds the project
 * layout and find-tool results for code entities pulled from the query. `execute` wraps the query
 * and any context into a markdown message and hands it to the base agent's run.
 */
package ai.grazie.code.agents.swe.wrench

import ai.grazie.code.agents.core.event.EventHandler
import ai.grazie.code.agents.core.tools.ToolRegistry
import ai.grazie.code.agents.local.strategies.react.ReActStrategy
import ai.grazie.code.agents.micro.base.MicroReactAgent
import ai.grazie.code.agents.micro.context.element.WrenchAgentContextElement
import ai.grazie.code.agents.micro.context.element.toMarkdown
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
import ai.jetbrains.code.agents.micro.prefill.code.CodeQueryEntity
import ai.jetbrains.code.prompt.dsl.prompt
import ai.jetbrains.code.prompt.executor.model.CodePromptExecutor
import ai.jetbrains.code.prompt.llm.JetBrainsAIModels

/**
 * `searchAgent` is nullable because web search is optional. `findAgent` is used only to build the
 * find tool, so it is not kept as a field.
 */
class WrenchAgent<Path>(
    val root: Path,
    private val searchAgent: WebSearchMicroAgent?,
    findAgent: FindMicroAgent<Path>,
    private val exec: ExecuteCommandFeature<Path>,
    private val fs: FileSystemProvider.ReadWrite<Path>,
    handler: EventHandler,
    executor: CodePromptExecutor,
) : MicroReactAgent(
    id = "wrench",
    eventHandler = handler,
    executor = executor
) {
    /**
     * Kotlin initializes properties in declaration order, so these tool fields exist before
     * `tools`, `react` and `prompt` are built from them.
     */
    private val list = ListFolderTool(fs)
    private val read = ReadFilesTool(fs)
    /**
     * The shell tool receives the prompt executor along with the exec feature and the file system.
     */
    private val run = ExecuteInShellTool(
        exec = exec,
        executor = executor,
        fs = fs
    )
    private val edit = EditFileTool(fs)
    /**
     * This single instance is registered as a tool and is also called directly during prefill.
     */
    private val find = FindMicroAgentTool(findAgent, fs)

    /**
     * Every tool goes into one stage, and web search is added only when `searchAgent` is non-null.
     * The system prompt never names the web search tool.
     */
    override val tools = ToolRegistry {
        stage {
            tool(list)
            tool(read)
            // The `with` block brings mkdirs, delete and move into scope so each can be registered
            // against the same `fs`. `edit` is registered inside the block as well, which changes
            // nothing about it.
            with(FileSystemWriteTools) {
                mkdirs(fs)
                delete(fs)
                move(fs)
                tool(edit)
            }
            tool(run)
            tool(ThinkTool)
            // The qualified reference makes sure this agent's `find` property is used, not any
            // `find` that the builder's receiver might supply.
            tool(this@WrenchAgent.find)
            if (searchAgent != null) tool(WebSearchMicroAgentTool(searchAgent))
        }
    }

    /**
     * When history grows past `CODE_AGENT_TOO_BIG`, it is compressed with
     * `CODE_AGENT_COMPRESSION`. Prefill runs once at the start, and its post-process step applies
     * an empty prefill.
     */
    override val react = ReActStrategy.Config(
        history = ReActStrategy.Config.History(
            compressionPrompt = CODE_AGENT_COMPRESSION,
            compressionThreshold = CODE_AGENT_TOO_BIG
        ),
        prefill = ReActStrategy.Config.Prefill(
            initial = { environment, prompt, query ->
                // Seed the conversation with the project layout and the code entities mentioned in the query
                environment.prefill(prompt) {
                    // The project overview is built with the same list and read tool instances
                    // that the agent calls later.
                    project(root, list, read, fs)
                    // Entities whose name equals the root's absolute path are skipped, and each
                    // remaining entity runs the find tool scoped to the root. For example, if the
                    // query yields "Parser" plus the root path, only "Parser" is searched.
                    CodeQueryEntity.find(query, executor, 5)
                        .filter { it.name != fs.toAbsolutePathString(root) }
                        .forEach { execute(this@WrenchAgent.find, FindMicroAgentTool.Args(it.name, fs.toAbsolutePathString(root))) }
                }
            },
            postProcess = { environment, prompt, _, _, _ -> environment.prefill(prompt) { } }
        )
    )

    /**
     * This caps the number of ReAct iterations per run at 500.
     */
    override val maxAgentIterations = 500

    override val prompt = prompt(JetBrainsAIModels.Anthropic.sonnet_4_0, id = "code-engine-dev-agent") {
        system {
            markdown {
                +"You are a highly skilled programmer tasked with updating the provided codebase according to the given task."
                +"Your goal is to deliver production-ready code changes that integrate seamlessly with the existing codebase and solve given task."

                h2("CORE PRINCIPLES")
                +"These principles ensure code quality and maintainability:"
                bulleted {
                    item("Make targeted changes that directly address the task requirements - this maintains code stability and reduces regression risk")
                    item("Preserve existing code style, patterns, and architecture - this ensures consistency across the codebase")
                    item("Use existing project conventions and dependencies - this maintains architectural coherence")
                    item("Ensure minimal possible changes done - that guarantees minimal impact on existing functionality")
                    item("Do not overthink or over-optimize, instead do only what is necessary - that ensures fastest feedback cycle with user")
                }

                h2("WORKFLOW")
                +"Follow this systematic approach for reliable results:"
                numbered {
                    item("Explore relevant files to understand current implementation patterns and dependencies")
                    item("Implement changes incrementally, building upon existing foundations")
                }

                h2("TOOL USAGE GUIDELINES")
                +"Efficient tool usage accelerates development and ensures thoroughness:"
                bulleted {
                    // Tool names are read from the instances, so renaming a tool keeps the prompt
                    // text consistent with the registry.
                    item("Use the ${find.name} tool to locate relevant code patterns and understand existing implementations before making changes")
                    item("Execute commands with ${run.name} to validate changes and ensure they integrate properly with the project")
                    item("Use ${edit.name} to make targeted changes to existing code, ensure to generate minimal replacements whenever possible")
                }
                +"For maximum efficiency, whenever you need to perform multiple independent operations, invoke all relevant tools simultaneously rather than sequentially"

                h2("RESPONSE FORMAT")
                +"Structure your responses for maximum clarity and actionability:"
                bulleted {
                    item("Describe what was changed and the reasoning behind each decision with specific context")
                    item("Highlight key implementation details and architectural considerations")
                    item("Note any potential impacts, dependencies, or follow-up considerations")
                    item("Mention any testing performed or recommended next steps")
                    item("Provide concrete examples and specific technical details rather than general statements")
                    item("Focus on the 'why' behind changes, not just the 'what' - explain the motivation and benefits")
                }
            }
        }
    }

    /**
     * The message always begins with a QUERY section and ends with the project location line. If
     * the base `execute` returns null, the caller gets "Failed to develop code" instead.
     */
    suspend fun execute(query: String, context: List<WrenchAgentContextElement> = listOf()) =
        execute {
            it.run {
                markdown {
                    h1("QUERY")
                    +query

                    // With an empty list the CONTEXT heading is left out entirely, so the message
                    // holds only the query and the location.
                    if (context.isNotEmpty()) {
                        h1("CONTEXT")
                        +context.toMarkdown()
                    }

                    +"Project is located at ${fs.toAbsolutePathString(root)}"
                }
            }
        } ?: "Failed to develop code"
}
