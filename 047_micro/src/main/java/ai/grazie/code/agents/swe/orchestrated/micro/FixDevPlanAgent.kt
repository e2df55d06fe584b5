/*
 * Asks a large language model to turn one failed leaf task of a development plan into a structured
 * patch for that plan. A fixed system prompt describes how to review the failure, how to fix it,
 * what plan nodes are and which output structure to follow. execute then stores the orchestration
 * state and sends one message built from the available actions, repository path, state, failed
 * node and its result. It parses the reply as a FixPlanPatch. The registered result tool reads the
 * stored state, so execute must set that state before the model can call the tool.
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
import ai.koog.prompt.structure.structure
import ai.koog.rag.base.files.FileSystemProvider
import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging

/**
 * Path is the provider's path type: root and fs feed both the read-only file tools and the
 * repository path written into each request.
 */
internal class FixDevPlanAgent<Path>(
    val root: Path,
    val fs: FileSystemProvider.ReadOnly<Path>,
    executor: PromptExecutor,
    handler: (EventHandlerConfig) -> Unit,
    agentLLMProfile: AgentLLMProfile,
) : MicroReactAgent(
    name = "fix-dev-plan-agent",
    handler = handler,
    executor = executor,
    agentLLMProfile = agentLLMProfile
), FixPlan<Path> {

    companion object {
        val logger: KLogger = KotlinLogging.logger { }
    }

    /**
     * The LLM params carry the FixPlanPatch schema, which is the same structure execute later uses
     * to parse the reply, so prompt and parser agree on one format.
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
                // The full structure definition follows its id, so the model sees the exact fields
                // it must fill, not just a format name.
                FixPlanPatch.structure.definition(this)
            }
        }
    }

    override val tools: ToolRegistry = ToolRegistry {
        with(FileSystemReadTools) { all(fs) }
        // The lambda reads state each time the tool is called; a call made before execute has
        // assigned it raises an IllegalStateException with "No state provided".
        tool(AgentOrchestrationState.Tools.GetResultTool { state ?: error("No state provided") })
    }

    /**
     * Written by execute and read by GetResultTool; it stays set to the last state passed in after
     * a run ends.
     */
    private var state: AgentOrchestrationState? = null

    override val modelSize: LLMSize
        get() = LLMSize.Large

    override suspend fun execute(
        failure: TaskNode.Leaf,
        actions: List<ToolDescriptor>,
        state: AgentOrchestrationState,
        path: Path?
    ): FixPlanPatch {
        logger.info { "Detalize plan request for node $failure" }
        // Kept for GetResultTool while the agent runs
        this.state = state
        val rootPath = root link fs
        // The base agent's execute yields null when no result comes back; that case becomes an
        // IllegalStateException naming the failed node.
        val result = execute {
            it.run(markdown {
                h2("ACTIONS")
                render(actions)

                br()
                +"Current repository path: $rootPath"

                br()
                +"STATE:"
                render(state, false)

                br()
                +"FAILED NODE:"
                structure(TaskNode.Leaf.structure, failure)

                br()
                +"FAILED RESULT:"
                // state.result(failure) supplies the recorded outcome of the failed node, so the
                // model sees both the node's definition and what it actually produced.
                structure(TaskResult.structure, state.result(failure))
            })
        } ?: error("Failed to fix failed node $failure")
        // The raw reply is parsed with the same structure whose schema was set in the prompt
        // params.
        return FixPlanPatch.structure.parse(result)
    }
}
