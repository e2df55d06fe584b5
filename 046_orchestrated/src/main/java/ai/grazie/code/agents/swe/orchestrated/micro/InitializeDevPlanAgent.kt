/*
 * Turns a free-text development query into a task graph of plan phases. The agent uses a large
 * model, a system prompt that asks for a phase breakdown, and three read-only repository tools
 * bound to fs. execute sends one markdown message containing the root link, the rendered actions,
 * the query and an optional focus path. The reply is parsed into InitializationResult, and its
 * phases become the children of a single sequential group. The prompt parameters and the parser
 * share one schema object, so the format the model is asked for is the format that is read back.
 */
package ai.grazie.code.agents.swe.orchestrated.micro

import ai.grazie.code.agents.micro.base.MicroReactAgent
import ai.grazie.code.agents.micro.orchestrator.AgentOrchestrationState
import ai.grazie.code.agents.micro.orchestrator.guide.init.InitializePlan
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
import ai.grazie.code.agents.core.tools.annotations.LLMDescription
import ai.koog.agents.features.eventHandler.feature.EventHandlerConfig
import ai.jetbrains.code.prompt.dsl.Prompt
import ai.jetbrains.code.prompt.dsl.prompt
import ai.jetbrains.code.prompt.executor.model.CodePromptExecutor as PromptExecutor
import ai.grazie.code.prompt.markdown.markdown
import ai.jetbrains.code.prompt.params.LLMParams
import ai.grazie.code.prompt.structure.StructureParser
import ai.grazie.code.prompt.structure.StructuredData
import ai.grazie.code.prompt.structure.json.JsonSchemaGenerator
import ai.grazie.code.prompt.structure.json.JsonStructuredData
import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Agent responsible for plan initialization
 */
public class InitializeDevPlanAgent<Path>(
    public val root: Path,
    public val fs: FileSystemProvider.ReadOnly<Path>,
    executor: PromptExecutor,
    handler: ((EventHandlerConfig) -> Unit),
    agentLLMProfile: AgentLLMProfile,
) : MicroReactAgent(
    name = "initialize-dev-plan-agent",
    handler = handler,
    executor = executor,
    agentLLMProfile = agentLLMProfile
), InitializePlan<Path> {
    /**
     * The schema in LLMParams comes from InitializationResult.structure, the same object
     * structureParser uses in execute, so changing the result class changes both sides together.
     */
    override val prompt: Prompt = prompt(
        id = "code-engine-initialize-dev-plan-agent",
        params = LLMParams(schema = InitializationResult.structure.schema)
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
     * Glob search, list and exists are all read-only and use the same fs, so planning can inspect
     * the repository but cannot change it.
     */
    override val tools: ToolRegistry = ToolRegistry {
        tool(GlobSearchTool(FilterStructureSearchProvider(fs), fs))
        with(FileSystemReadTools) {
            list(fs)
            exists(fs)
        }
    }

    /**
     * The parser is built on the same executor that the agent itself uses.
     */
    private val structureParser = StructureParser(executor)

    override val modelSize: LLMSize
        get() = LLMSize.Large

    override suspend fun execute(
        query: String,
        actions: List<ToolDescriptor>,
        path: Path?
    ): AgentOrchestrationState {
        logger.info { "Plan request sent for graph" }

        // The root is turned into its link form through fs before it is put into the message text.
        val rootPath = root.link(fs)

        // A null result from the base execute call throws IllegalStateException, so this method
        // never returns a graph when the model gave no reply.
        val phasesResponse = execute {
            it.run(
                markdown {
                    +"Current path is $rootPath"
                    br()
                    // Rendering the action descriptors lets the model name the 'actions' set that
                    // the system prompt tells it to use for implementation.
                    render(actions)
                    br()
                    h2("QUERY")
                    blockquote(query)

                    // When path is null, the focus line is left out and the message holds only the
                    // root link, the actions and the query.
                    if (path != null) {
                        br()
                        +"Focus on the following repository path: $path"
                    }
                }
            )
        } ?: error("Failed to plan the task graph")

        // The raw reply is read against the InitializationResult schema; what happens when the
        // reply does not match depends on StructureParser.
        val phases = structureParser.parse(InitializationResult.structure, phasesResponse)

        // The parsed phases are kept in order as the nodes of one Sequential group named "phases".
        // For example, plan leaves [explore, implement, validate] become the group's three nodes
        // in that order, and an empty list gives a group with no nodes.
        return AgentOrchestrationState(
            TaskGraph(
                root = TaskNode.Group.Sequential(
                    name = "phases",
                    nodes = phases.phases
                )
            )
        )
    }

    /**
     * The wrapper is private and exists only to give the model a single object holding the phase
     * list. SerialName pins the type name used when it is serialized.
     */
    @Serializable
    @SerialName("InitializationResult")
    private data class InitializationResult(
        @LLMDescription("All the plan nodes created during phases generation")
        val phases: List<TaskNode.Leaf.Plan>,
    ) {
        companion object {
            /**
             * The structure is built once per class load, using the Simple schema format and the
             * FULL schema type.
             */
            val structure: StructuredData<InitializationResult> =
                JsonStructuredData.createJsonStructure<InitializationResult>(
                    schemaFormat = JsonSchemaGenerator.SchemaFormat.Simple,
                    schemaType = JsonStructuredData.JsonSchemaType.FULL,
                )
        }
    }

    public companion object {
        /**
         * A single logger is shared by every instance of the agent.
         */
        public val logger: KLogger = KotlinLogging.logger { }
    }
}
