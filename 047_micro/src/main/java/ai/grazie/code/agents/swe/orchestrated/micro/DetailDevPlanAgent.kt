/*
 * Expands one 'plan' task node into a detailed task sub-graph by prompting a large model with a
 * fixed system prompt and one markdown request, then parsing the reply as a TaskGraph. The system
 * prompt asks for output in the TaskGraph structure format, and the same structure's schema is
 * also set in the model parameters. The tool registry gives the model read-only file access, glob
 * search and a task-result lookup, and that lookup reads the shared state field. Because of this,
 * execute has to store the request's state before it runs the model.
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
import ai.grazie.code.files.model.search.structure.scan.ScanStructureSearchProvider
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
import ai.koog.prompt.structure.structure
import ai.koog.rag.base.files.FileSystemProvider

import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging

/**
 * Path is the file system's own path type. The fs provider backs every file tool, and root is
 * rendered into each request as the repository path.
 */
class DetailDevPlanAgent<Path>(
    val root: Path,
    val fs: FileSystemProvider.ReadOnly<Path>,
    executor: PromptExecutor,
    handler: (EventHandlerConfig).() -> Unit,
    agentLLMProfile: AgentLLMProfile
) : MicroReactAgent("detail-dev-plan-agent", handler, executor, agentLLMProfile), DetailPlan<Path> {
    companion object {
        val logger: KLogger = KotlinLogging.logger {}
    }

    /**
     * Both the LLMParams schema and the format text at the end of the system message come from
     * TaskGraph.structure. That is why execute can parse the reply with TaskGraph.structure.parse.
     */
    override val prompt: Prompt = prompt(
        "code-engine-detail-dev-plan-agent",
        LLMParams(schema = TaskGraph.structure.schema)
    ) {
        system {
            markdown {
                +"You are an orchestrator responsible for transforming a high-level 'plan' node into a comprehensive, detailed execution sub-plan."
                +"Your role is to ensure that the provided phase of the plan is clear, actionable, and aligned with have already been achieved."
                +"The output of your work is a detailed sub-graph of tasks that will be inserted instead of the 'plan' node you are provided with."

                br()

                h2("REVIEW")
                bulleted {
                    item("Review the 'plan' node's description thoroughly to understand the intended goal.")
                    item("Review already achieved actions in 'state' and their outcomes utilizing 'get_task_node_result' and using ids from 'state'.")
                    item("If you lack some data, retrieve it utilizing provided read-only toolset, but prioritize information from state")
                    item("Ensure that you are aware of the previous actions, current information and everything necessary.")
                }

                h2("CONTEXTUALIZE")
                bulleted {
                    item("Dump your findings during execution into the 'context' nodes.")
                    item("Those nodes are visible for all the executing elements in graph.")
                }

                h2("PLAN")
                bulleted {
                    item("Introduce 'tool' nodes based on 'actions' that you are aware of.") {
                        +"Be extremely specific, detailed and verbose with parameters in them."
                        +"Add 'expectation' parameter if you want to verify the outcome, but do it only if necessary."
                        +"You MUST NOT plan anything that you already know, instead utilize 'context' nodes."
                        +"For example, do not plan to read a file that you already have read -- instead anything important into context node."
                    }

                    item("If the task deemed to be complex, introduce additional 'plan' node to recursively solve it.") {
                        +"Ensure that the resulting sub-graph is clear, actionable, and aligned with have already been achieved."
                        +"Do not over-use 'plan' nodes, as they increase complexity and execution time."
                        +"Do not use 'plan' nodes to solve trivial tasks."
                    }

                    item("If necessary, introduce 'evaluate' nodes to verify that big actions or explorations came to conclusion.")
                }

                h2("OPTIMIZE")
                bulleted {
                    item("Merge independent read actions, such as 'read-file' or 'project-context' into 'parallel' groups to increase performance.")
                    item("Merge independent write actions nodes into 'parallel' groups, if they indeed can be run parallel.")
                }

                h2("DEFINITION OF NODES")
                // Appends the shared node-type definitions into this markdown builder, between the
                // planning rules and the output format.
                PlanDefaultPrompts.nodes(this)

                br()

                h2("OUTPUT FORMAT")
                +"The output MUST ADHERE TO ${TaskGraph.structure.id} format."
                TaskGraph.structure.definition(this)
            }
        }
    }

    /**
     * The model can only list, check, read and glob-search files, and look up task results. None
     * of these tools writes.
     */
    override val tools: ToolRegistry = ToolRegistry {
        FileSystemReadTools.list(this, fs)
        FileSystemReadTools.exists(this, fs)
        FileSystemReadTools.read(this, fs)

        tool(GlobSearchTool(ScanStructureSearchProvider(fs), fs))

        // The lambda runs when the tool is called, not when the registry is built, so it sees
        // whatever state execute stored last. If it is called before any execute, it throws.
        tool(AgentOrchestrationState.Tools.GetResultTool { state ?: error("No state provided") })
    }

    // State of the current request, read by the result lookup tool
    private var state: AgentOrchestrationState? = null

    /**
     * This agent always asks for the large model size.
     */
    override val modelSize: LLMSize get() = LLMSize.Large

    override suspend fun execute(
        plan: TaskNode.Leaf.Plan,
        actions: List<ToolDescriptor>,
        state: AgentOrchestrationState,
        path: Path?,
    ): TaskGraph {
        logger.info { "Detalize plan request for node $plan" }

        // This must happen before the model runs, because the result lookup tool reads this field
        // during tool calls. Each call replaces the previous state.
        this.state = state

        // This local root shadows the property and holds the linked form of the repository path
        // that the message prints.
        val root = this.root.link(fs)

        // Runs the agent with a single markdown message containing the actions, repository path,
        // state and plan node, in that order. The result can be null.
        val response = execute {
            it.run(markdown {
                h2("ACTIONS")
                render(actions)

                br()

                +"Current repository path: $root"

                br()

                +"STATE:"
                render(state, false)

                br()

                +"Details of Plan Node to be elaborated:"
                // The plan node is written out using its own structure definition, so the model
                // sees its fields in the structured format.
                structure(TaskNode.Leaf.Plan.structure, plan)

                br()
            })
        }

        // A null response fails here with an IllegalStateException that names the plan node, so
        // null never reaches the parser.
        checkNotNull(response) {
            "Failed to elaborate plan node $plan"
        }

        // Converts the model's structured reply into the TaskGraph that replaces the plan node.
        return TaskGraph.structure.parse(response)
    }
}
