/*
 * Expands a single high-level plan node into a detailed TaskGraph sub-graph by running a
 * ReAct-style agent with a fixed system prompt. The prompt lists review, contextualize, plan and
 * optimize steps, then the node definitions and the TaskGraph output format. The agent can use
 * read-only file tools and a tool that looks up results from the orchestration state. execute
 * stores that state for the result tool, builds a markdown request from the actions, repository
 * path, state and plan node, runs the agent, and parses the reply into a TaskGraph.
 */
package ai.grazie.code.agents.swe.orchestrated.micro

import ai.grazie.code.agents.micro.base.MicroReactAgent
import ai.grazie.code.agents.micro.orchestrator.AgentOrchestrationState
import ai.grazie.code.agents.micro.orchestrator.guide.detail.DetailPlan
import ai.grazie.code.agents.micro.orchestrator.prompt.PlanDefaultPrompts
import ai.grazie.code.agents.micro.orchestrator.prompt.render
import ai.grazie.code.agents.micro.orchestrator.task.TaskGraph
import ai.grazie.code.agents.micro.orchestrator.task.TaskNode
import ai.grazie.code.agents.micro.profile.AgentLLMProfile
import ai.grazie.code.agents.micro.profile.LLMSize
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.search.structure.scan.FilterStructureSearchProvider
import ai.grazie.code.files.tool.read.FileSystemReadTools
import ai.grazie.code.files.tool.search.glob.GlobSearchTool
import ai.grazie.code.files.tool.utils.link
import ai.grazie.code.agents.core.tools.ToolDescriptor
import ai.grazie.code.agents.core.tools.ToolRegistry
import ai.koog.agents.features.eventHandler.feature.EventHandlerConfig
import ai.jetbrains.code.prompt.dsl.Prompt
import ai.jetbrains.code.prompt.dsl.prompt
import ai.jetbrains.code.prompt.executor.model.CodePromptExecutor as PromptExecutor
import ai.grazie.code.prompt.markdown.markdown
import ai.jetbrains.code.prompt.params.LLMParams
import ai.grazie.code.prompt.structure.StructureParser
import ai.grazie.code.prompt.structure.json.JsonStructureLanguage
import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging

/**
 * Path is the file system's path type; root and fs serve both the file tools and the repository
 * path shown in each request.
 */
class DetailDevPlanAgent<Path>(
    val root: Path,
    val fs: FileSystemProvider.ReadOnly<Path>,
    executor: PromptExecutor,
    handler: (EventHandlerConfig) -> Unit,
    agentLLMProfile: AgentLLMProfile,
) : MicroReactAgent(
    "detail-dev-plan-agent", handler, executor, agentLLMProfile
), DetailPlan<Path> {
    companion object {
        val logger: KLogger = KotlinLogging.logger { }
    }

    /**
     * Used only to pretty-print the plan node as JSON inside the request sent by execute.
     */
    internal val structureLanguage = JsonStructureLanguage()

    /**
     * The TaskGraph schema goes into the LLM params, and the same structure's definition ends the
     * system text, so both describe one output format.
     */
    override val prompt: Prompt = prompt(
        id = "code-engine-detail-dev-plan-agent",
        params = LLMParams(schema = TaskGraph.structure.schema)
    ) {
        system {
            markdown {
                +"You are an orchestrator responsible for transforming a high-level 'plan' node into a comprehensive, detailed execution sub-plan."
                +"Your role is to ensure that the provided phase of the plan is clear, actionable, and aligned with have already been achieved."
                +"The output of your work is a detailed sub-graph of tasks that will be inserted instead of the 'plan' node you are provided with."
                br()
                h2("REVIEW")
                bulleted {
                    item(text = "Review the 'plan' node's description thoroughly to understand the intended goal.")
                    // The tool is named from its descriptor, so the prompt text matches the tool
                    // registered under that name.
                    item(text = "Review already achieved actions in 'state' and their outcomes utilizing '${AgentOrchestrationState.Tools.GetResultTool.Companion.descriptor.name}' and using ids from 'state'.")
                    item(text = "If you lack some data, retrieve it utilizing provided read-only toolset, but prioritize information from state")
                    item(text = "Ensure that you are aware of the previous actions, current information and everything necessary.")
                }
                h2("CONTEXTUALIZE")
                bulleted {
                    item(text = "Dump your findings during execution into the 'context' nodes.",)
                    item(text = "Those nodes are visible for all the executing elements in graph.")
                }
                h2("PLAN")
                bulleted {
                    item(text = "Introduce 'tool' nodes based on 'actions' that you are aware of.") {
                        +"Be extremely specific, detailed and verbose with parameters in them."
                        +"Add 'expectation' parameter if you want to verify the outcome, but do it only if necessary."
                        +"You MUST NOT plan anything that you already know, instead utilize 'context' nodes."
                        +"For example, do not plan to read a file that you already have read -- instead anything important into context node."
                    }
                    item(text = "If the task deemed to be complex, introduce additional 'plan' node to recursively solve it.") {
                        +"Ensure that the resulting sub-graph is clear, actionable, and aligned with have already been achieved."
                        +"Do not over-use 'plan' nodes, as they increase complexity and execution time."
                        +"Do not use 'plan' nodes to solve trivial tasks."
                    }
                    item(text = "If necessary, introduce 'evaluate' nodes to verify that big actions or explorations came to conclusion.")
                }
                h2("OPTIMIZE")
                bulleted {
                    item(text = "Merge independent read actions, such as 'read-file' or 'project-context' into 'parallel' groups to increase performance.")
                    item(text = "Merge independent write actions nodes into 'parallel' groups, if they indeed can be run parallel.")
                }
                h2("DEFINITION OF NODES")
                // Node kinds such as 'tool', 'plan', 'context', 'evaluate' and 'parallel' are
                // defined by PlanDefaultPrompts, not written out here.
                PlanDefaultPrompts.nodes(this)
                br()
                h2("OUTPUT FORMAT")
                +"The output MUST ADHERE TO ${TaskGraph.structure.id} format."
                TaskGraph.structure.definition(this)
            }
        }
    }

    /**
     * The list, exists, read and glob tools only get the ReadOnly provider, so nothing the agent
     * calls here can write to the repository.
     */
    override val tools = ToolRegistry {
        FileSystemReadTools.list(this, fs)
        FileSystemReadTools.exists(this, fs)
        FileSystemReadTools.read(this, fs)
        tool(GlobSearchTool(FilterStructureSearchProvider(fs), fs))

        // The lambda runs when the tool is called, not when the registry is built, so it sees
        // whatever execute last stored; a call before any execute throws "No state provided".
        tool(AgentOrchestrationState.Tools.GetResultTool {
            state ?: error("No state provided")
        })
    }

    private val structureParser = StructureParser(executor)

    /**
     * Shared between execute and GetResultTool; null until the first execute, then replaced by
     * each later call.
     */
    private var state: AgentOrchestrationState? = null

    /**
     * Tells the base agent which model size to use; here it is always Large.
     */
    override val modelSize: LLMSize get() = LLMSize.Large

    override suspend fun execute(
        plan: TaskNode.Leaf.Plan,
        actions: List<ToolDescriptor>,
        state: AgentOrchestrationState,
        path: Path?,
    ): TaskGraph {
        logger.info { "Detalize plan request for node ${plan}" }

        // This must happen before the agent runs; otherwise GetResultTool would read an old or
        // null state.
        this.state = state

        // The cast is unchecked, so Path is not checked at runtime; only the provider's interface
        // type is.
        @Suppress("UNCHECKED_CAST")
        val rootPath = root.link(fs as FileSystemProvider.Select<Path>)

        // Returns the agent's final text, or null, which the check below turns into an exception.
        val description = execute {
            it.run(
                markdown {
                    h2("ACTIONS")
                    render(actions)
                    br()
                    +"Current repository path: $rootPath"
                    br()

                    +"STATE:"
                    // Outputs are left out to keep the request short; the prompt tells the agent
                    // to fetch them by id through GetResultTool.
                    render(state, includeOutputs = false)

                    br()
                    +"Details of Plan Node to be elaborated:"
                    +structureLanguage.pretty(plan, TaskNode.Leaf.Plan.serializer())
                    br()
                }
            )
        }

        // A null reply throws IllegalStateException, naming the plan node in the message, instead
        // of returning an empty graph.
        checkNotNull(description) { "Failed to elaborate plan node $plan" }

        // The reply is read as a TaskGraph structure; the parser holds the same executor as the
        // agent.
        val graph = structureParser.parse(TaskGraph.structure, description)

        // The caller puts this sub-graph in place of the plan node, as the system prompt tells the
        // model.
        return graph
    }
}
