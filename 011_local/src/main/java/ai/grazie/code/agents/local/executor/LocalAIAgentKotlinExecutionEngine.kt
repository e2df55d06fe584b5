/*
 * Runs stages in list order, each stage's string output becoming the next stage's input, then
 * hands the final output to the environment. Every stage shares one LocalAgentState built from the
 * model and iteration cap, but gets its own execution context.
 */
package ai.grazie.code.agents.local.executor

import ai.grazie.code.agents.core.tools.ToolDescriptor
import ai.grazie.code.agents.local.agent.LocalAgent
import ai.grazie.code.agents.local.agent.LocalAgentState
import ai.grazie.code.agents.local.api.AgentEnvironment
import ai.grazie.code.agents.local.api.AgentLLMAPI
import ai.jetbrains.code.prompt.dsl.Prompt
import kotlin.coroutines.cancellation.CancellationException

internal class LocalAIAgentKotlinExecutionEngine : LocalAIAgentExecutionEngine {
    override suspend fun execute(
        toolsForStages: Map<String, List<ToolDescriptor>>,
        llm: AgentLLMAPI,
        environment: AgentEnvironment,
        input: String,
        maxAgentIterations: Int,
        prompt: Prompt,
        stages: List<LocalAgent.Stage>
    ) {

        val localAgentState = LocalAgentState(llm, maxAgentIterations)
        var stageInput = input

        val result = runCatching {
            // Tools are looked up by stage name, and a stage missing from the map runs with an
            // empty tool list.
            stages.forEach { stage ->
                val tools = toolsForStages[stage.name] ?: emptyList()
                val context = LocalAgent.Stage.ExecutionContext(
                    tools,
                    environment,
                    stageInput,
                    prompt,
                    localAgentState
                )

                val stageResult = stage.execute(context)
                stageInput = stageResult
            }
            // With an empty stage list, the original input comes back unchanged and is sent as the
            // result.
            stageInput
        }

        result.getOrNull()?.let { environment.sendResult(it) }
        // A throwing stage skips the remaining stages; unless the run is cancelled, exactly one of
        // sendResult or reportProblem is called.
        result.exceptionOrNull()?.let {
            // Rethrowing lets coroutine cancellation propagate instead of being reported as a
            // problem.
            if (it is CancellationException) throw it
            environment.reportProblem(it)
        }
    }
}
