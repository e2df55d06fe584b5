/*
 * A coding agent that changes a project under a given root path by running a ReAct loop with file,
 * shell and code-lookup tools. Every tool and the prefill step share one read/write file system
 * provider. Before the loop starts, the conversation is seeded with the project layout and with
 * find-tool lookups of up to five entities taken from the query. Callers go through execute, which
 * runs a planning micro agent on the same query and context first, and only then runs this agent's
 * own loop under the system prompt defined below.
 */
package ai.grazie.code.agents.swe.wrench

import ai.grazie.code.agents.local.strategies.react.ReActStrategy
import ai.grazie.code.agents.micro.base.MicroReactAgent
import ai.grazie.code.agents.micro.context.element.WrenchAgentContextElement
import ai.grazie.code.agents.micro.prefill.model.prefill
import ai.grazie.code.agents.micro.profile.AgentLLMProfile
import ai.grazie.code.agents.micro.profile.DefaultWrenchAgentLLMProfile
import ai.grazie.code.agents.micro.profile.LLMSize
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
import ai.jetbrains.code.agents.micro.planning.PlanningMicroAgent
import ai.jetbrains.code.agents.micro.prefill.code.CodeQueryEntity
import ai.grazie.code.agents.core.tools.ToolRegistry
import ai.koog.agents.features.eventHandler.feature.EventHandlerConfig
import ai.jetbrains.code.prompt.dsl.Prompt
import ai.jetbrains.code.prompt.dsl.prompt
import ai.jetbrains.code.prompt.executor.model.CodePromptExecutor as PromptExecutor
import ai.grazie.code.prompt.markdown.markdown

/**
 * The web search tool is registered only when searchAgent is non-null. The find agent is used only
 * through the tool that wraps it, and handler, executor and the LLM profile are passed on to the
 * base agent.
 */
class WrenchAgent<Path>(
    val root: Path,
    private val searchAgent: WebSearchMicroAgent?,
    findAgent: FindMicroAgent<Path>,
    private val exec: ExecuteCommandFeature<Path>,
    private val fs: FileSystemProvider.ReadWrite<Path>,
    handler: (EventHandlerConfig) -> Unit,
    executor: PromptExecutor,
    agentLLMProfile: AgentLLMProfile = DefaultWrenchAgentLLMProfile
) : MicroReactAgent("wrench", handler, executor, agentLLMProfile) {
    /**
     * The casts need fs to also implement FileSystemProvider.ReadOnly and
     * FileSystemProvider.Serialization. A provider that lacks either makes construction fail with
     * ClassCastException.
     */
    private val list = ListFolderTool(fs as FileSystemProvider.ReadOnly)
    private val read = ReadFilesTool(fs as FileSystemProvider.ReadOnly)
    /**
     * The shell tool gets the profile's medium-size model, while the agent's own turns use the
     * large one set in modelSize below.
     */
    private val run = ExecuteInShellTool(exec, executor, fs as FileSystemProvider.Serialization, agentLLMProfile.getLLM(LLMSize.Medium))
    private val edit = EditFileTool(fs)
    private val find = FindMicroAgentTool(findAgent, fs as FileSystemProvider.Serialization)

    override val tools: ToolRegistry = ToolRegistry {
        tool(list)
        tool(read)
        // The write helpers come from the FileSystemWriteTools scope and get the same provider as
        // the read tools, so reads and writes see one file system.
        with(FileSystemWriteTools) {
            mkdirs(fs)
            delete(fs)
            move(fs)
        }
        tool(edit)
        tool(run)
        tool(ThinkTool)

        tool(find)

        if (searchAgent != null) tool(WebSearchMicroAgentTool(searchAgent))
    }

    /**
     * History is handled with the shared code-agent compression and too-big settings. The second
     * prefill lambda always returns an empty list.
     */
    override val react = ReActStrategy.Config(
        history = ReActStrategy.Config.History(CODE_AGENT_COMPRESSION, CODE_AGENT_TOO_BIG),
        prefill = ReActStrategy.Config.Prefill(
            // Seeds the conversation with the project layout and lookups of entities mentioned in the query
            { env, prompt, query ->
                prefill(env, prompt) {
                    // The layout is built with the same list and read tool instances that are
                    // registered in tools.
                    project(root, list, read, fs)

                    // Entity extraction runs with the agent's own executor and profile and is
                    // capped at five results.
                    val entities = CodeQueryEntity.find(query = query, executor, agentLLMProfile, limit = 5)

                    // An entity whose name equals the absolute root path is dropped, so the
                    // project itself is never looked up. For example, with root /work/app and
                    // entities "/work/app" and "UserService", only one find call is made, for
                    // UserService with project "/work/app".
                    entities
                        .filter { it.name != fs.toAbsolutePathString(root) }
                        .forEach { execute(find, FindMicroAgentTool.Args(entity = it.name, project = fs.toAbsolutePathString(root))) }
                }
            },
            { _, _, _, _ -> emptyList() }
        )
    )

    /**
     * This caps the ReAct loop at 500 iterations.
     */
    override val maxAgentIterations: Int = 500
    override val modelSize: LLMSize get() = LLMSize.Large
    /**
     * The system prompt names tools through their name properties, so renaming a tool keeps the
     * prompt's instructions matching the registry.
     */
    override val prompt = prompt("code-engine-dev-agent") {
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
     * The planning agent gets the same query and context and runs to completion before the main
     * loop. Its return value is not used in this method.
     */
    suspend fun execute(
        query: String,
        context: List<WrenchAgentContextElement> = emptyList()
    ): String {
        PlanningMicroAgent(handler, executor, agentLLMProfile).execute(query, context)

        // When the base loop returns null, the caller gets the fixed text "Failed to develop code"
        // instead of an exception.
        return execute {
            user(query, context)
        } ?: "Failed to develop code"
    }
}
