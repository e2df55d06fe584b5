package ai.grazie.code.agents

import ai.grazie.model.llm.chat.v5.LLMChatMessage

/** Runs an agent on a request and tells a [Callback] of each state of the run. */
public interface AiAgentClient<Path> {
    /** Runs the agent on the chat [request]; gives the last state, which [callback] was told too. */
    public suspend fun run(request: List<LLMChatMessage>, callback: Callback<Path>): AiAgentState<Path>

    public interface Callback<Path> {
        public suspend fun onUpdate(agentState: AiAgentState<Path>)
    }
}
