/*
 * Forwards each interactive agent execution update to the client as a state-update notification
 * under a fixed uuid. Once an update reports completion, it appends the agent's result to the
 * caller-owned chat history. Being a function value, it serves directly as the update callback.
 */
package ai.grazie.code.lsp.server.services

import ai.grazie.code.lsp.server.features.AgentStateUpdateParams
import ai.grazie.code.lsp.server.features.agents.AgentUtil
import ai.grazie.code.lsp.server.features.agents.execution.AgentInteractiveExecutionData
import ai.grazie.code.lsp.server.features.sendAgentStateUpdate
import ai.grazie.model.task.library.v2.chat.TasksChatAssistantMessage
import ai.grazie.model.task.library.v2.chat.TasksChatMessage

internal class AgentExecutionDataHandler(
  private val uuid: String,
  private val service: CodeEngineChatService,
  private val chatHistory: MutableList<TasksChatMessage>,
  private val isReadonly: Boolean,
) : (AgentInteractiveExecutionData) -> Unit {
  override fun invoke(data: AgentInteractiveExecutionData) {
    val chunk = with(AgentUtil) { data.toAgentStateUpdate(isReadonly) }
    val chunkParams = AgentStateUpdateParams(uuid, chunk, data.isFinished())
    service.client.sendAgentStateUpdate(service.streamingMethod, chunkParams)

    if (chunk.isFinished) {
      // A finished chunk without a result makes checkNotNull throw IllegalStateException. The
      // history list is mutated in place.
      chatHistory.add(TasksChatAssistantMessage(checkNotNull(chunk.result)))
    }
  }
}
