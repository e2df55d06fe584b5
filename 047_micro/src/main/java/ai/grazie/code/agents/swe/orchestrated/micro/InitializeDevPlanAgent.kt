package ai.grazie.code.agents.swe.orchestrated.micro

import ai.grazie.code.agents.micro.base.MicroReactAgent
import ai.grazie.code.agents.micro.orchestrator.AgentOrchestrationState
import ai.grazie.code.agents.micro.orchestrator.guide.init.InitializePlan
import ai.grazie.code.agents.micro.orchestrator.prompt.render
import ai.grazie.code.agents.micro.orchestrator.task.TaskGraph
import ai.grazie.code.agents.micro.orchestrator.task.TaskNode
import ai.grazie.code.agents.micro.profile.AgentLLMProfile
import ai.grazie.code.agents.micro.profile.LLMSize
import ai.grazie.code.files.model.search.structure.scan.ScanStructureSearchProvider
import ai.grazie.code.files.tool.read.FileSystemReadTools
import ai.grazie.code.files.tool.search.glob.GlobSearchTool
import ai.grazie.code.files.tool.utils.link
import ai.jetbrains.code.prompt.executor.clients.grazie.koog.structure.GrazieStandardJsonSchemaGenerator
import ai.grazie.code.agents.core.tools.ToolDescriptor
import ai.grazie.code.agents.core.tools.ToolRegistry
import ai.grazie.code.agents.core.tools.annotations.LLMDescription
import ai.koog.agents.features.eventHandler.feature.EventHandlerConfig
import ai.jetbrains.code.prompt.dsl.Prompt
import ai.jetbrains.code.prompt.dsl.prompt
import ai.jetbrains.code.prompt.executor.model.CodePromptExecutor as PromptExecutor
import ai.grazie.code.prompt.markdown.markdown
import ai.jetbrains.code.prompt.params.LLMParams
import ai.koog.prompt.structure.json.JsonStructure
import ai.koog.rag.base.files.FileSystemProvider
import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Initialize the high-level plan for a given query.
 *
 * Provides the full picture of what should be done to resolve the task.
 *
 * [InitializeDevPlanAgent] functions only as a planner, it does not do any edits.
 *
 * @property root Current root of the project (used for file links)
 * @property fs File system provider for accessing project files
 * @property executor An executor ([PromptExecutor]) responsible for executing prompts to LLM
 * @property agentLLMProfile Configurations for the [InitializeDevPlanAgent] model settings
 */
class InitializeDevPlanAgent<Path>(
    val root: Path,
    val fs: FileSystemProvider.ReadOnly<Path>,
    executor: PromptExecutor,
    handler: EventHandlerConfig.() -> Unit,
    agentLLMProfile: AgentLLMProfile
) : MicroReactAgent("initialize-dev-plan-agent", handler, executor, agentLLMProfile), InitializePlan<Path> {
    companion object {
        val logger: KLogger = KotlinLogging.logger {  }
    }

    override val prompt: Prompt = prompt(
        "code-engine-initialize-dev-plan-agent",
        params = LLMParams(
            schema = InitializationResult.structure.schema,
        )
    ) {
        system {
            markdown {
                +"You are an orchestrator responsible for decomposing the software development task into the phases of development."
                +"The output of your work is a plan of phases and general context that will be used by orchestrator to expand each of the nodes."
                br()
                +"Each phase must be described via 'plan' node."
                +"Each of the nodes in description contain:"
                bulleted {
                    item("The definition of task for specific phase that outlines what should be done in details")
                    item("Additional context that provides all necessary details to execute the task successfully")
                }
                br()
                +"You are provided with the tools to read structure of repository."
                +"Utilize those to correctly plan the high-level plan and provide all necessary context."
                br()
                +"Plan the minimal but required number of phases."
                +"Do not forget to plan the phases for the:"
                bulleted {
                    item("Exploration of the repository's structure to get a general understanding of technology, build system, languages and patters.")
                    item("Researching similar implementations, general architectural patterns and best practices.")
                    item("Planning the implementation of requested task")
                    item("Implementing the task utilizing a provided 'actions' set")
                    item("Validation of the changes utilizing compilation or linting")
                }
            }
        }
    }

    /**
     * Only glob search, listing and existence checks over a read-only provider are registered, so
     * the planner can inspect structure but has no tool that edits files.
     */
    override val tools: ToolRegistry = ToolRegistry {
        tool(GlobSearchTool(ScanStructureSearchProvider(fs), fs))
        FileSystemReadTools.list(this, fs)
        FileSystemReadTools.exists(this, fs)
    }

    /**
     * The serial name is fixed, so renaming the Kotlin class does not change the name used in the
     * schema.
     */
    @Serializable
    @SerialName("InitializationResult")
    private data class InitializationResult(
        @property:LLMDescription("All the plan nodes created during phases generation")
        val phases: List<TaskNode.Leaf.Plan>
    ) {
        companion object {
            val structure = JsonStructure.create<InitializationResult>(
                json = Json(JsonStructure.defaultJson) {
                    // The type field of each polymorphic plan node is read from "kind". The schema
                    // sent to the model and the parser below both come from this one structure, so
                    // changing it changes both sides together.
                    classDiscriminator = "kind"
                },
                schemaGenerator = GrazieStandardJsonSchemaGenerator
            )
        }
    }

    /**
     * Planning always runs on the large model size.
     */
    override val modelSize: LLMSize
        get() = LLMSize.Large

    /**
     * Execute the initialization request on a given query.
     *
     * @param query The high level query that should be acted upon
     * @param actions List of actions that can be taken to resolve the given task
     * @param path Optional path of the repository to initialize the task at (used for additional context)
     */
    override suspend fun execute(
        query: String,
        actions: List<ToolDescriptor>,
        path: Path?
    ): AgentOrchestrationState {
        Companion.logger.info { "Plan request sent for graph" }

        // The root is rendered with link so the prompt shows it in the same form used for file
        // links.
        val rootPath = link(root, fs)

        // Plan the phases for the changes that should happen
        val response = execute {
            // A null result from this run ends in an IllegalStateException, so callers never
            // receive a state without a graph.
            it.run(
                markdown {
                    +"Current path is $rootPath"
                    br()
                    render(actions)
                    br()
                    h2("QUERY")
                    blockquote(query)

                    // Without a path, only the root and the query are given to the model, and it
                    // plans over the whole repository.
                    if (path != null) {
                        br()
                        +"Focus on the following repository path: $path"
                    }
                }
            )
        } ?: error("Failed to plan the task graph")

        // Create the proper structure for the further processing by orchestrator
        val phases = InitializationResult.structure.parse(response)
        // Phases are wrapped in a sequential group, so they keep the order the model listed them
        // in. An empty phase list gives an empty group here rather than an error.
        val graph = TaskGraph(root = TaskNode.Group.Sequential("phases", phases.phases))

        return AgentOrchestrationState(graph)
    }
}
