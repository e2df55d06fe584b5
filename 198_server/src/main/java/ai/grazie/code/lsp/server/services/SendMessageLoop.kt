/*
 * Runs one chat turn. Messages using the agent strategy go to the agent path; all others have
 * their attachments handled as function calls, and then the model is streamed repeatedly. Text
 * chunks are forwarded to the client and accumulated in resultMessage. Tool or function-call
 * chunks are merged into one call, which SendMessageHelper applies to the history before the next
 * request. The loop ends on the first response with no call: it sends an empty final chunk and
 * stores the accumulated text as the assistant message.
 */
package ai.grazie.code.lsp.server.services

import ai.grazie.code.lsp.server.features.ChatSendMessageParams
import ai.grazie.code.lsp.server.features.MessageChunkParams
import ai.grazie.code.lsp.server.features.sendMessageChunk
import ai.grazie.model.llm.data.stream.LLMStreamFunctionCall
import ai.grazie.model.llm.data.stream.LLMStreamMetaData
import ai.grazie.model.llm.data.stream.LLMStreamText
import ai.grazie.model.llm.data.stream.LLMStreamToolCall
import ai.grazie.model.llm.profile.LLMProfileID
import ai.grazie.model.llm.prompt.LLMPromptID
import ai.grazie.model.task.data.TaskStreamFunctionCall
import ai.grazie.model.task.library.v2.chat.TasksChatAssistantMessage
import ai.grazie.model.task.library.v2.chat.TasksChatMessage
import ai.jetbrains.code.prompt.executor.grazie.converters.toProfileID
import ai.jetbrains.code.prompt.llm.JetBrainsAIModels
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.filterIsInstance

internal suspend fun CodeEngineChatService.sendMessageLoop(
  params: ChatSendMessageParams,
  uuidAsString: String,
  messageHistory: MutableList<TasksChatMessage>,
  chatClient: ChatLlmApiClient,
  possibleFunction: MutableList<TaskStreamFunctionCall>,
  resultMessage: StringBuilder,
  context: LLMFunctionContext,
) {
  // Agent requests return here, so no streaming or final chunk from this function reaches the
  // client for them.
  if (getResponseStrategy(params.message) == CodeEngineChatService.ChatResponseStrategy.AGENT) {
    handleAgentExecutionRequest(params.message, uuidAsString, messageHistory)
    return
  }

  // Attachments are handled before the first request, so their results are already in the history
  // the model sees.
  SendMessageHelper.handle(translateToFunctionCalls(params.contextAttachments), context, messageHistory)

  // Query the model again after each function call until it answers with plain text
  while (true) {
    var encounteredText = false
    var encounteredFunctionCall = false
    val functionName = StringBuilder()
    val functionContent = StringBuilder()
    // Without a modelId, the default profile is used.
    val profile = params.modelId?.let { LLMProfileID(id = it) } ?: JetBrainsAIModels.OpenAI.GPT4oMini.toProfileID()
    // The history is rebuilt on every pass, so the model sees the function results added by the
    // previous iteration.
    val chat = messageHistory.toLLMChat(filterOutProviders = true)
    val flow = chatClient.chat(LLMPromptID(id = "chat"), profile, chat, toolsAttributes = llmToolsAttributes)
    flow.collect { data ->
      when (data) {
        is LLMStreamToolCall -> {
          encounteredFunctionCall = true
          // Both kinds of call chunk feed the same builders. For example, name parts "read" and
          // "File" give "readFile". Null or empty names add nothing.
          if (data.name?.isNullOrEmpty() == false) functionName.append(data.name!!)
          functionContent.append(data.content)
        }
        is LLMStreamFunctionCall -> {
          encounteredFunctionCall = true
          if (data.name?.isNullOrEmpty() == false) functionName.append(data.name!!)
          functionContent.append(data.content)
        }
        is LLMStreamMetaData -> Unit
        is LLMStreamText -> {
          encounteredText = true
          val chunkParams = MessageChunkParams(uuidAsString, data.content, false)
          resultMessage.append(data.content)
          client.sendMessageChunk(streamingMethod, chunkParams)
        }
      }
    }
    if (encounteredFunctionCall) {
      // Each response that holds call chunks adds exactly one combined call.
      possibleFunction.add(TaskStreamFunctionCall(functionName.toString(), functionContent.toString()))
    }
    if (encounteredFunctionCall && encounteredText) {
      CodeEngineChatService.logger.warning { "Response contains both text and a function call" }
    }
    if (possibleFunction.isNotEmpty()) {
      // possibleFunction is cleared after handling, so its entries, including any the caller
      // passed in, are handled once.
      val functionCalls = possibleFunction.asFlow().filterIsInstance<TaskStreamFunctionCall>().collectFunctionCalls()
      SendMessageHelper.handle(functionCalls, context, messageHistory)
      possibleFunction.clear()
    }
    // resultMessage is never reset between passes, so text streamed alongside an earlier call is
    // included in the stored message.
    if (!encounteredFunctionCall) {
      // An empty chunk flagged as finished marks the end of the stream for the client.
      val finalChunkParams = MessageChunkParams(uuidAsString, "", true)
      client.sendMessageChunk(streamingMethod, finalChunkParams)
      messageHistory.add(TasksChatAssistantMessage(resultMessage.toString()))
      break
    }
  }
}
