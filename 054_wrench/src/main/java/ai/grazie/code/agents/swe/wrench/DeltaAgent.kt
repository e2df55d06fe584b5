/*
 * Runs a code-changing agent that edits a project through a generic `Path` file system. The
 * constructor wraps the file system, the shell executor, the find agent and an optional web search
 * agent as tools, and registers them with any custom tools. The ReAct setup keeps the conversation
 * history within compression limits. On a fresh conversation it prefills a project overview and
 * find results for code entities named in the query. `execute` first runs a planning agent when
 * there is no history, then sends the query, the optional context and the project location as one
 * markdown message, and returns a fallback string if the run yields nothing.
 */
package ai.grazie.code.agents.swe.wrench

import ai.grazie.code.agents.local.strategies.react.ReActStrategy
import ai.grazie.code.agents.micro.base.MicroReactAgent
import ai.grazie.code.agents.micro.context.element.WrenchAgentContextElement
import ai.grazie.code.agents.micro.context.element.toMarkdown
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
import ai.grazie.code.agents.micro.utils.getToolRegistry
import ai.grazie.code.exec.tools.ExecuteInShellTool
import ai.grazie.code.exec.tools.execute.ExecuteCommandFeature
import ai.grazie.code.features.edit.EditFileTool
import ai.grazie.code.files.tool.write.CreateFolderTool
import ai.grazie.code.files.tool.write.DeleteTool
import ai.grazie.code.files.tool.write.MoveTool
import ai.jetbrains.code.agents.micro.planning.PlanningMicroAgent
import ai.jetbrains.code.agents.micro.planning.ReportPlanTool
import ai.jetbrains.code.agents.micro.prefill.code.CodeQueryEntity
import ai.jetbrains.code.prompt.concepts.time.prompt.date
import ai.grazie.code.agents.core.tools.Tool
import ai.grazie.code.agents.core.tools.ToolRegistry
import ai.koog.agents.ext.tool.file.ListDirectoryTool
import ai.koog.agents.ext.tool.file.ReadFileTool
import ai.koog.agents.features.eventHandler.feature.EventHandlerConfig
import ai.jetbrains.code.prompt.dsl.Prompt
import ai.jetbrains.code.prompt.dsl.prompt
import ai.jetbrains.code.prompt.executor.model.CodePromptExecutor as PromptExecutor
import ai.grazie.code.prompt.markdown.markdown
import ai.koog.rag.base.files.FileSystemProvider

/**
 * A non-null `history` becomes the whole prompt in place of the built system prompt, and it also
 * turns off the prefill and the planning step, so the agent continues that conversation as is.
 */
public class DeltaAgent<Path>(
    public val root: Path,
    searchAgent: WebSearchMicroAgent?,
    findAgent: FindMicroAgent<Path>,
    private val exec: ExecuteCommandFeature<Path>,
    internal val fs: FileSystemProvider.ReadWrite<Path>,
    handler: EventHandlerConfig.() -> Unit,
    executor: PromptExecutor,
    agentLLMProfile: AgentLLMProfile = DefaultWrenchAgentLLMProfile,
    public val history: Prompt? = null,
    customTools: List<Tool<*, *>> = emptyList(),
) : MicroReactAgent("wrench", handler, executor, agentLLMProfile) {
    internal val list: ListDirectoryTool<Path> = ListDirectoryTool(fs)
    internal val read: ReadFileTool<Path> = ReadFileTool(fs)
    /**
     * The shell tool gets the profile's medium model for its own LLM calls, while the agent itself
     * runs on the large model set by `modelSize`.
     */
    private val run: ExecuteInShellTool<Path> = ExecuteInShellTool(exec, executor, fs, agentLLMProfile.getLLM(LLMSize.Medium))
    private val edit: EditFileTool<Path> = EditFileTool(fs)
    internal val find: FindMicroAgentTool<Path> = FindMicroAgentTool(findAgent, fs)
    private val reportPlan: ReportPlanTool = ReportPlanTool
    private val createFolder: CreateFolderTool<Path> = CreateFolderTool(fs)
    private val deleteFile: DeleteTool<Path> = DeleteTool(fs)
    private val moveFile: MoveTool<Path> = MoveTool(fs)
    /**
     * `listOfNotNull` drops the web search tool when `searchAgent` is null, so the registry holds
     * ten built-in tools or eleven with search, plus `customTools`, which are passed to
     * `getToolRegistry` separately.
     */
    override val tools: ToolRegistry = getToolRegistry(
        listOfNotNull(
            list,
            read,
            reportPlan,
            run,
            ThinkTool,
            find,
            createFolder,
            deleteFile,
            moveFile,
            edit,
            searchAgent?.let { WebSearchMicroAgentTool(it) },
        ),
        customTools,
    )

    override val modelSize: LLMSize get() = LLMSize.Large
    /**
     * An override handed to the base agent; it is a fixed limit and cannot be set from the
     * constructor.
     */
    override val maxAgentIterations: Int = 500

    override val react: ReActStrategy.Config = ReActStrategy.Config(
        history = ReActStrategy.Config.History(CODE_AGENT_COMPRESSION, CODE_AGENT_TOO_BIG),
        prefill = ReActStrategy.Config.Prefill(
            // On a fresh conversation, prefill the project overview and find results for entities named in the query
            before = { env, ctx, query ->
                env.prefill(ctx) {
                    // The early return leaves the prefill block empty when a prior conversation is
                    // supplied, so the overview and find results are added only at the start of a
                    // new conversation.
                    if (history != null) return@prefill
                    project(root, list, read, fs)

                    // The query is sent to the model through `executor` and the profile to pull
                    // out code entities, and each one then drives a find call.
                    val context = CodeQueryEntity.find(query, executor, agentLLMProfile, 5)
                    // Entities whose name equals the absolute root path are skipped because every
                    // find call is already scoped to that root. For example, with root
                    // `/home/u/proj` and entities `/home/u/proj` and `UserService`, only
                    // `UserService` is searched.
                    for (q in context.filterNot { it.name == fs.toAbsolutePathString(root) }) {
                        execute(find, FindMicroAgentTool.Args(q.name, fs.toAbsolutePathString(root)))
                    }
                }
            },
            after = { env, ctx, _, _ -> env.prefill(ctx) {} }
        )
    )

    /**
     * The built prompt's id is the same string as `PROMPT_ID`, but the builder repeats it as a
     * literal, so both must be changed together.
     */
    override val prompt: Prompt = history ?: prompt("code-engine-delta") {
        system {
            markdown {
                +"You are a highly skilled programmer tasked with updating the provided codebase according to the given task."
                +"Your goal is to deliver production-ready code changes that integrate seamlessly with the existing codebase and solve given task."
                +"Today is ${date()}."
                // The shell sentence is added only when the executor reports a shell, so the model
                // is never told about a null shell.
                if (exec.shell != null) +"Your default shell is ${exec.shell}."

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
                    // Tool names are interpolated from the tool objects rather than written out,
                    // so renaming a tool keeps the instructions in step with the registry.
                    item("Always start with a plan of how you will approach the task, report the plan using the ${reportPlan.name} tool. You can update the plan later if needed.")
                    item("Explore relevant files to understand current implementation patterns and dependencies")
                    item("Implement changes incrementally, building upon existing foundations")
                }
                h2("WORKING WITH THE PLAN")
                +"You have to report your progress to your supervisor. Do do this:"
                bulleted {
                    // This limit of seven steps is a prompt instruction only; nothing in this
                    // class checks the length of a reported plan.
                    item("The plan should contain maximum 7 steps.")
                    item("After you complete a step in a plan, use ${reportPlan.name} tool to update statuses of completed steps.")
                    item("If you find and error or inconsistency in a plan, update is using ${reportPlan.name} tool.")
                    item("If you receive any new instructions, ALWAYS start with updating the plan using ${reportPlan.name} tool.")
                }
                h2("TOOL USAGE GUIDELINES")
                +"Efficient tool usage accelerates development and ensures thoroughness:"
                bulleted {
                    // `find` here is the same tool instance the prefill uses, so the model sees
                    // results in the same shape it can later request itself.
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
     * Completes one task and returns the agent's final text. The base `execute` is given a lambda
     * that sends one markdown message holding the query, the context and the project path.
     */
    public suspend fun execute(query: String, context: List<WrenchAgentContextElement> = emptyList()): String {
        if (history == null) {
            // The planning agent runs only on a fresh conversation, using the same handler,
            // executor and profile as this agent. Its return value is not used here, so any effect
            // it has must come through those shared objects.
            val planning = PlanningMicroAgent(handler, executor, agentLLMProfile)
            planning.execute(query, context)
        }

        return execute { agent ->
            val contextMarkdown = context.toMarkdown()
            // The message always has a QUERY section and ends with the absolute project path, so
            // the model knows where the project is even without the prefill.
            agent.run(markdown {
                h1("QUERY")
                +query
                // The CONTEXT heading is left out for an empty list, so an empty context adds no
                // empty section.
                if (context.isNotEmpty()) {
                    h1("CONTEXT")
                    +contextMarkdown
                }
                +"Project is located at ${fs.toAbsolutePathString(root)}"
            })
        } ?: "Failed to develop code"
    }

    public companion object {
        /**
         * Public so that callers can recognise conversations started by this agent's built prompt
         * by its id.
         */
        public const val PROMPT_ID: String = "code-engine-delta"
    }
}
