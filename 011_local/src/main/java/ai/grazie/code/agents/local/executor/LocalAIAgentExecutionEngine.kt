/*
 * Declares the contract for running agent stages with per-stage tools, a language model, an
 * environment, input text, an iteration cap and a prompt; results leave through side effects.
 */
package ai.grazie.code.agents.local.executor

import ai.grazie.code.agents.core.tools.ToolDescriptor
import ai.grazie.code.agents.local.agent.LocalAgent
import ai.grazie.code.agents.local.api.AgentEnvironment
import ai.grazie.code.agents.local.api.AgentLLMAPI
import ai.jetbrains.code.prompt.dsl.Prompt

interface LocalAIAgentExecutionEngine {
    suspend fun execute(
        toolsForStages: Map<String, List<ToolDescriptor>>,
        llm: AgentLLMAPI,
        environment: AgentEnvironment,
        userInput: String,
        maxAgentIterations: Int,
        prompt: Prompt,
        stages: List<LocalAgent.Stage>
    )
}
