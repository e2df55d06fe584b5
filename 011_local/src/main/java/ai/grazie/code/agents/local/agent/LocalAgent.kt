package ai.grazie.code.agents.local.agent

import ai.grazie.code.agents.core.model.agent.AIAgent
import ai.grazie.code.agents.core.tools.ToolDescriptor
import ai.grazie.code.agents.local.agent.stage.LocalAgentLLMContext
import ai.grazie.code.agents.local.agent.stage.LocalAgentStage
import ai.grazie.code.agents.local.agent.stage.LocalAgentStageContext
import ai.grazie.code.agents.local.environment.AgentEnvironment
import ai.grazie.code.agents.local.llm.AgentLLMAPI
import ai.grazie.utils.mpp.UUID
import java.util.concurrent.CancellationException

public class LocalAgent (
    override val id: String,
    public val stages: List<LocalAgentStage>
) : AIAgent {
    public suspend fun execute(
        sessionUuid: UUID,
        userInput: String,
        toolsForStages: Map<String, List<ToolDescriptor>>,
        llmApi: AgentLLMAPI,
        environment: AgentEnvironment,
        config: LocalAgentConfig
    ) {
        // State and storage are created once per execute call and shared by every stage in it.
        val localAgentStateManager = LocalAgentStateManager()
        val localAgentStorage = LocalAgentStorage()
        var currentInput: String = userInput

        var completed: Result<String>

        try {
            // Each stage's output becomes the next stage's input
            for (stage in stages) {
                val stageContext = LocalAgentStageContext(
                    environment = environment,
                    input = currentInput,
                    config = config,
                    llm = LocalAgentLLMContext(
                        tools = toolsForStages[stage.name] ?: emptyList(),
                        prompt = config.prompt,
                        api = llmApi
                    ),
                    state = localAgentStateManager,
                    storage = localAgentStorage,
                    runId = sessionUuid,
                    agentId = id
                )

                currentInput = stage.execute(stageContext)
            }

            // With no stages, the user input is sent unchanged as the termination result.
            completed = Result.success(currentInput)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Any other failure skips the remaining stages.
            completed = Result.failure(e)
        }

        // Only one of these two calls runs. Exceptions from them escape because they sit outside
        // the try.
        if (completed.isSuccess) {
            environment.sendTermination(completed.getOrThrow())
        }

        completed.exceptionOrNull()?.let {
            environment.reportProblem(it)
        }
    }
}
