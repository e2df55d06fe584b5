package ai.grazie.code.agents.project.generate.model.local

import ai.grazie.code.agents.AiAgentState

internal class RunCompletedStateMapper(private val result: Result<*>) : (Any?) -> AiAgentState.Completed {
    override fun invoke(p1: Any?): AiAgentState.Completed {
        // Throws if the result failed, is not a Pair, or its second is not a List.
        return (result.getOrThrow() as Pair<*, *>).let {
            AiAgentState.Completed(it.first, it.second as List<*>)
        }
    }
}
