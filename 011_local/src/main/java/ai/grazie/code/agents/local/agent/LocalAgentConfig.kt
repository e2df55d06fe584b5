package ai.grazie.code.agents.local.agent

import ai.grazie.code.agents.core.model.agent.AIAgentConfig
import ai.jetbrains.code.prompt.dsl.Prompt

/** A local agent starts from [prompt] and runs at most [maxAgentIterations] nodes in a stage. */
public data class LocalAgentConfig(
    val prompt: Prompt,
    val maxAgentIterations: Int,
) : AIAgentConfig
