/*
 * Takes a failed leaf task from an orchestrated development plan, asks a large model why it
 * failed, and returns a structured FixPlanPatch. A fixed system prompt sets out the review and fix
 * rules and the required output format. Each call adds a user message built from the tool
 * descriptors, the repository root, the orchestration state, the failed node and its result. The
 * execute method stores the given state in a mutable field so the registered result tool can read
 * it while the model runs. The model's text reply is then parsed against the FixPlanPatch JSON
 * structure.
 */
package ai.grazie.code.agents.swe.orchestrated.micro

import ai.grazie.code.agents.micro.base.MicroReactAgent
import ai.grazie.code.agents.micro.orchestrator.AgentOrchestrationState
import ai.grazie.code.agents.micro.orchestrator.guide.fix.FixPlan
import ai.grazie.code.agents.micro.orchestrator.guide.fix.FixPlanPatch
import ai.grazie.code.agents.micro.orchestrator.prompt.PlanDefaultPrompts
import ai.grazie.code.agents.micro.orchestrator.prompt.render
import ai.grazie.code.agents.micro.orchestrator.task.TaskNode
import ai.grazie.code.agents.micro.orchestrator.task.TaskResult
import ai.grazie.code.agents.micro.profile.AgentLLMProfile
import ai.grazie.code.agents.micro.profile.LLMSize
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.tool.read.FileSystemReadTools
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

class FixDevPlanAgent<Path>(
    val root: Path,
    val fs: FileSystemProvider.ReadOnly<Path>,
    executor: PromptExecutor,
    handler: (EventHandlerConfig.() -> Unit),
    agentLLMProfile: AgentLLMProfile
) : MicroReactAgent(
    id = "fix-dev-plan-agent",
    handler = handler,
    executor = executor,
    micro = agentLLMProfile
), FixPlan<Path> {
    companion object {
        val logger: KLogger = KotlinLogging.logger { }
    }

    /**
     * Always asks for the large model size, whatever the profile offers.
     */
    override val modelSize: LLMSize
        get() = LLMSize.Large

    internal val structureLanguage = JsonStructureLanguage()
    /**
     * The FixPlanPatch schema goes into the LLM params, and the same structure's id and definition
     * end the system prompt, so the reply can be parsed by structureParser at the end of execute.
     */
    override val prompt: Prompt = prompt(
        id = "code-engine-fix-dev-plan-agent",
        params = LLMParams(schema = FixPlanPatch.structure.schema)
    ) {
        system {
            markdown {
                +"You are an orchestrator responsible for analyzing a failed tool execution within a development plan."
                +"Your task is to determine why a particular action failed and generate detailed and actionable patches to correct the plan."
                br()
                h2("REVIEW")
                bulleted {
                    item("Review the failed task node details carefully to understand the error encountered.")
                    item("Examine the provided 'actions' (tool descriptors) and analyze the execution state from the orchestration state.")
                    item("If needed, refer to any available file system context or previously executed actions.")
                }
                h2("FIX")
                bulleted {
                    item("Generate specific patches addressing the failure for the given task.")
                    item("Introduce corrections that might include parameter adjustments, alternative tool usages, or even additional plan nodes if absolutely necessary.") {
                        +"Be precise and include all needed details to ensure the resulting patch can be executed successfully."
                    }
                    item("Make as much local changes as possible, try not to change non-relevant nodes.")
                    item("Ensure that the patch is consistent with the overall development plan context and the already achieved actions.")
                }
                h2("DEFINITION OF NODES")
                PlanDefaultPrompts.nodes(this)
                br()
                h2("OUTPUT FORMAT")
                +"The output MUST ADHERE TO ${FixPlanPatch.structure.id} format."
                FixPlanPatch.structure.definition(this)
            }
        }
    }

    /**
     * Shared by execute and the result tool's lambda; it is null until the first execute call and
     * then holds the state from the latest call.
     */
    private var state : AgentOrchestrationState? = null
    override val tools: ToolRegistry = ToolRegistry {
        // Read-only file system tools bound to fs let the model inspect the repository while it
        // diagnoses the failure.
        FileSystemReadTools.all(this, fs)
        // The lambda reads state only when the tool is invoked, not when the registry is built; a
        // call before any execute fails with IllegalStateException.
        tool(AgentOrchestrationState.Tools.GetResultTool { state ?: error("No state provided") })
    }

    private val structureParser = StructureParser(executor)
    override suspend fun execute(
        failure: TaskNode.Leaf,
        actions: List<ToolDescriptor>,
        state: AgentOrchestrationState,
        path: Path?
    ): FixPlanPatch {
        logger.info { "Detalize plan request for node $failure" }
        // This must happen before the model runs, because the result tool reads the field at call
        // time.
        this.state = state
        val rootPath = root.link(fs)
        // The run's reply text becomes s; the user message renders actions, state, the failed node
        // and its result in that order.
        val s = execute {
            it.run(
                markdown {
                    h2("ACTIONS")
                    render(actions)
                    br()
                    +"Current repository path: $rootPath"
                    br()
                    +"STATE:"
                    // The state is rendered with allowReport set to false.
                    render(state, allowReport = false)
                    br()
                    +"FAILED NODE:"
                    +structureLanguage.pretty(failure, TaskNode.Leaf.serializer())
                    br()
                    +"FAILED RESULT:"
                    +structureLanguage.pretty(state.result(failure), TaskResult.serializer())
                }
            )
        }

        // A null reply means the run produced no text; error throws IllegalStateException naming
        // the failed node instead of returning an empty patch.
        if (s == null) error("Failed to fix failed node $failure")

        val structure = FixPlanPatch.structure
        // The raw reply is decoded into a FixPlanPatch by the same structure that defined the
        // prompt's schema.
        return structureParser.parse(structure, s)
    }
}
