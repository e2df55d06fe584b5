/*
 * Turns a free-text query into prefilled tool calls: it parses a request, asks the model through
 * executor and profile for at most five code entities, then records searches for them into the
 * prompt via the environment.
 */
package ai.grazie.code.agents.micro.query.find

import ai.grazie.code.agents.micro.prefill.model.prefill
import ai.grazie.code.agents.micro.profile.AgentLLMProfile
import ai.jetbrains.code.agents.micro.prefill.code.CodeQueryEntity
import ai.koog.agents.core.environment.AIAgentEnvironment
import ai.jetbrains.code.prompt.dsl.Prompt
import ai.jetbrains.code.prompt.executor.model.CodePromptExecutor as PromptExecutor

internal suspend fun FindMicroAgent.react(
    environment: AIAgentEnvironment,
    prompt: Prompt,
    query: String,
    executor: PromptExecutor,
    profile: AgentLLMProfile,
) = FindMicroAgent.Request.fromText(query).let { request ->
    CodeQueryEntity.find(request.query, executor, profile, max = 5).let { entities ->
        environment.prefill(prompt) {
            // Passes the extension receiver as the agent.
            searchEntities(
                agent = this@react,
                entities = entities,
                request = request,
            )
        }
    }
}
