/*
 * Runs a local agent's stages in order over one shared storage and one carried-forward prompt,
 * then reports the outcome to the environment. Each stage gets its own stage context, built from
 * the run's values and that stage's tools. The pipeline hears of the start before any stage runs
 * and of the finish after the last one. A finished run sends a termination carrying the last
 * stage's output; a failed run is reported as a problem instead.
 */
package ai.grazie.code.agents.local.agent

import ai.grazie.code.agents.core.model.agent.AIAgent
import ai.grazie.code.agents.core.tools.ToolDescriptor
import ai.grazie.code.agents.local.agent.stage.LocalAgentStage
import ai.grazie.code.agents.local.agent.stage.LocalAgentStageContext
import ai.grazie.code.agents.local.environment.AgentEnvironment
import ai.grazie.code.agents.local.features.AIAgentPipeline
import ai.grazie.code.agents.local.llm.AgentLLMAPI
import ai.grazie.utils.mpp.UUID
import java.util.concurrent.CancellationException

/** How a local agent works: its [stages], run one after another. */
public class LocalAgentStrategy(
    override val id: String,
    public val stages: List<LocalAgentStage>
) : AIAgent {
    public val name: String get() = id

    public suspend fun run(
        sessionUuid: UUID,
        userInput: String,
        toolsForStages: Map<String, List<ToolDescriptor>>,
        llmApi: AgentLLMAPI,
        environment: AgentEnvironment,
        config: LocalAgentConfig,
        pipeline: AIAgentPipeline = AIAgentPipeline(),
    ) {
        // Storage is created once per run and shared by every stage in it.
        val localAgentStorage = LocalAgentStorage()
        var currentInput: String = userInput
        // Each stage continues the conversation where the previous one left it.
        var prompt = config.prompt

        var completed: Result<String>

        pipeline.onStrategyStarted(this)
        try {
            // Each stage's output becomes the next stage's input
            for (stage in stages) {
                // A stage whose name has no entry in toolsForStages is offered no tools.
                val stageContext = LocalAgentStageContext(
                    environment = environment,
                    stageInput = currentInput,
                    config = config,
                    llmApi = llmApi,
                    tools = toolsForStages[stage.name] ?: emptyList(),
                    prompt = prompt,
                    storage = localAgentStorage,
                    runId = sessionUuid,
                    agentId = id,
                    stageName = stage.name,
                    pipeline = pipeline,
                )

                currentInput = stage.execute(stageContext)
                // Read only after the stage runs, so the messages its nodes added are carried on.
                prompt = stageContext.llm.prompt
            }

            // With no stages, the result is the user input unchanged.
            completed = Result.success(currentInput)
        } catch (e: CancellationException) {
            // Cancellation skips onStrategyFinished and every report to the environment.
            throw e
        } catch (e: Exception) {
            completed = Result.failure(e)
        }
        // A failed run passes null here.
        pipeline.onStrategyFinished(this, completed.getOrNull())

        // Exactly one of the two reports below runs, since completed is either a success or a
        // failure.
        if (completed.isSuccess) {
            environment.sendTermination(completed.getOrThrow())
        }

        completed.exceptionOrNull()?.let {
            environment.reportProblem(it)
        }
    }
}
