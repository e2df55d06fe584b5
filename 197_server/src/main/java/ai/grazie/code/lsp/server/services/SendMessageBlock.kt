/*
 * Handles one chat message in one of two ways: as an agent command or as a plain LLM chat. The
 * plain path turns context attachments into answered function calls, then streams model replies in
 * a loop. Each round's function calls are answered and fed back, and the loop ends on the first
 * round without a call. It then signals end of stream and stores everything collected. The agent
 * path picks an agent from the command word and runs it with a callback. Both paths use the
 * caller's `toAppend` list to gather the messages that are added to the chat's stored history.
 */
package ai.grazie.code.lsp.server.services

import ai.grazie.api.gateway.client.SuspendableAPIGatewayClient
import ai.grazie.code.lsp.server.features.ChatMode
import ai.grazie.code.lsp.server.features.ChatSendMessageParams
import ai.grazie.code.lsp.server.features.ClientRequester
import ai.grazie.code.lsp.server.features.MessageChunkParams
import ai.grazie.code.lsp.server.features.agents.Agent
import ai.grazie.code.lsp.server.features.agents.ClientInteractionContext
import ai.grazie.code.lsp.server.features.agents.DevAgent
import ai.grazie.code.lsp.server.features.agents.ExploreAgent
import ai.grazie.code.lsp.server.features.agents.FindAgent
import ai.grazie.code.lsp.server.features.agents.ProjectContextAgent
import ai.grazie.code.lsp.server.features.agents.SearchAgent
import ai.grazie.code.lsp.server.features.agents.WrenchAgent
import ai.grazie.code.lsp.server.features.agents.execution.SessionDiffContext
import ai.grazie.code.lsp.server.features.sendMessageChunk
import ai.grazie.code.lsp.server.services.storage.LspChat
import ai.grazie.model.llm.profile.LLMProfileID
import ai.grazie.model.llm.prompt.LLMPromptID
import ai.grazie.model.task.data.TaskStreamFunctionCall
import ai.grazie.model.task.library.v2.chat.TasksChatAssistantMessage
import ai.grazie.model.task.library.v2.chat.TasksChatFunctionCallMessage
import ai.grazie.model.task.library.v2.chat.TasksChatFunctionResponseMessage
import ai.grazie.model.task.library.v2.chat.TasksChatMessage
import ai.jetbrains.code.prompt.executor.grazie.converters.toProfileID
import ai.jetbrains.code.prompt.llm.JetBrainsAIModels
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.filterIsInstance
import java.util.UUID

/**
 * Holds every argument of one send request, so the caller only needs to supply the coroutine scope
 * when invoking it.
 */
internal class SendMessageBlock(
    private val service: CodeEngineChatService,
    private val uuidAsString: String,
    private val chatId: UUID,
    private val params: ChatSendMessageParams,
    private val uuid: UUID,
    private val chatClient: ChatLlmApiClient,
    private val chat: LspChat,
    private val toAppend: MutableList<TasksChatMessage>
) {
    /**
     * The whole body runs inside the logger's timer, so its duration is recorded under
     * `SendMessageTimer`.
     */
    suspend operator fun invoke(scope: CoroutineScope) {
        CodeEngineChatService.logger.withTimer(SendMessageTimer) {
            sendMessageBody(scope)
        }
    }

    private suspend fun sendMessageBody(scope: CoroutineScope) {
        // Only an explicit true selects the agent path; any other value falls through to plain
        // chat.
        if (params.startAgentExecution == true) {
            handleAgentExecutionRequest(params, service, chatId, scope, uuidAsString, toAppend)
        } else {
            handlePlainChatRequest(service, uuidAsString, params, chatId, uuid, chatClient, chat, toAppend)
        }
    }

    companion object {
        private fun handleFunctionCalls(
            calls: List<TasksChatFunctionCallMessage>,
            context: LLMFunctionContext,
            toAppend: MutableList<TasksChatMessage>
        ) {
            // Every call is answered before anything is appended. Calls that compare equal become
            // one map key, and `associateWith` keeps only the last response for that key.
            val toRespond = calls.associateWith { respondToFunctionCall(context, it) }
            for ((call, response) in toRespond) {
                // Each call is followed directly by its response, so every pair stays adjacent in
                // the history sent to the model.
                toAppend.add(TasksChatFunctionCallMessage(call.functionName, call.content))
                toAppend.add(TasksChatFunctionResponseMessage(response.functionName, response.result))
            }
        }

        internal suspend fun handlePlainChatRequest(
            service: CodeEngineChatService,
            uuidAsString: String,
            params: ChatSendMessageParams,
            chatId: UUID,
            uuid: UUID,
            chatClient: ChatLlmApiClient,
            chat: LspChat,
            toAppend: MutableList<TasksChatMessage>
        ) {
            var encounteredFunctionCall = false
            var encounteredText = false
            // Unlike the flags and the name and content builders, this builder lives across all
            // rounds. Text from every round ends up in one assistant message.
            val resultMessage = StringBuilder()
            val possibleFunction =
                ArrayList<TaskStreamFunctionCall>()

            val context = LLMFunctionContext(service.client, service.server.clientService, uuidAsString)

            val contexts = params.contextAttachments
            val calls = service.translateToFunctionCalls(contexts)
            // Attachments become call and response pairs before the first request, so the model
            // already sees them in its history.
            handleFunctionCalls(calls, context, toAppend)

            // Falls back to GPT-4o mini when the client names no model.
            val modelId = params.modelId?.let {
                LLMProfileID(it)
            } ?: JetBrainsAIModels.OpenAI.GPT4oMini.toProfileID()
            // The profile is recorded before any request is made, so it is saved even if the chat
            // call later fails.
            service.chatsRepository.setLastUsedProfile(chatId, modelId.id)

            val systemPrompts = mutableListOf<String>()
            // Agents fill `systemPrompts` once; the lambda passed to `toLLMChat` hands back that
            // same list on every round.
            service.collectContextViaAgents(params, uuid, systemPrompts)

            // Repeat the request while the model keeps answering with function calls
            do {
                // Both flags are reset so that the loop condition reflects only the latest
                // response.
                encounteredText = false
                encounteredFunctionCall = false
                val functionName = StringBuilder()
                val functionContent = StringBuilder()

                val promptId = LLMPromptID("chat")

                // The history is rebuilt each round from the stored history plus `toAppend`.
                // Example: round 1 returns a call, `toAppend` gains the call and its response, and
                // round 2's request includes both.
                val llmChat = service.toLLMChat(
                    chat.history + toAppend,
                    temperatureOverride = true
                ) { systemPrompts }
                val message = chatClient.chat(promptId, modelId, llmChat, llmToolsAttributes)
                // The collector sets the flags through the lambdas and fills the builders as
                // chunks arrive; text goes into `resultMessage`.
                message.collect(
                    ChunkCollector(
                        encounteredFunctionCall = { encounteredFunctionCall = true },
                        functionNameBuilder = functionName,
                        functionContentBuilder = functionContent,
                        encounteredText = { encounteredText = true },
                        uuidAsString = uuidAsString,
                        resultMessageBuilder = resultMessage,
                        service = service
                    )
                )
                if (encounteredFunctionCall) {
                    // A round yields at most one call, whose name and arguments are the
                    // concatenation of all streamed pieces.
                    possibleFunction.add(TaskStreamFunctionCall(functionName.toString(), functionContent.toString()))
                }

                // A response that mixes text and a call is only logged; its text stays in the
                // result and the call is still executed.
                if (encounteredFunctionCall && encounteredText) {
                    CodeEngineChatService.logger.warning(null, HandlePlainChatWarning)
                }

                if (possibleFunction.isNotEmpty()) {
                    val calls = service.collectFunctionCalls(possibleFunction.asFlow().filterIsInstance())
                    handleFunctionCalls(calls, context, toAppend)
                    // The list is cleared so the next round does not run these calls again.
                    possibleFunction.clear()
                }

            } while (encounteredFunctionCall)

            // The empty chunk flagged as final tells the client the stream is over; it is sent
            // only once the loop has ended.
            service.client.sendMessageChunk(
                service.streamingMethod,
                MessageChunkParams(uuidAsString, "", true)
            )

            // The assistant text goes after all call pairs, and the whole list is persisted in a
            // single call.
            toAppend.add(TasksChatAssistantMessage(resultMessage.toString()))
            service.chatsRepository.appendMessages(chatId, *toAppend.toTypedArray())
        }

        /**
         * Throws when no agents client is present, which aborts the agent path before any agent
         * runs.
         */
        private fun getChatClientApi(service: CodeEngineChatService): SuspendableAPIGatewayClient =
            service.clients.agentsClient.get() ?: throw Exception("Unauthorized")

        internal suspend fun handleAgentExecutionRequest(
            params: ChatSendMessageParams,
            service: CodeEngineChatService,
            chatId: UUID,
            scope: CoroutineScope,
            uuidAsString: String,
            toAppend: MutableList<TasksChatMessage>
        ) {
            // In Agent mode the command is always `/wrench` and the full message is the request.
            // Otherwise the first word is the command: "/search foo bar" gives "/search" and "foo
            // bar". A message without a space, such as "/dev", gives "/dev" for both, since
            // `substringAfter` returns the whole string when no space is found.
            val agentCommand =
                if (params.chatMode == ChatMode.Agent) "/wrench"
                else params.message.trim().substringBefore(' ')
            val agentReqMessage =
                if (params.chatMode == ChatMode.Agent) params.message
                else params.message.trim().substringAfter(' ')

            val agent: Agent? = when (agentCommand) {
                "/search" -> SearchAgent(service.agentsProvider)
                "/wrench" -> WrenchAgent(service.agentsProvider)
                "/explore" -> ExploreAgent(service.agentsProvider)
                "/dev" -> DevAgent(service.agentsProvider)
                "/find" -> FindAgent(service.agentsProvider)
                "/context" -> ProjectContextAgent(service.agentsProvider)
                else -> null
            }

            // A null agent also counts as read-only; only `DevAgent` and `WrenchAgent` get a
            // `SessionDiffContext`.
            val readonlyAgent = agent !is DevAgent && agent !is WrenchAgent

            val clientRequester: ClientRequester = service.server.clientService
            val diffContext =
                if (readonlyAgent) null
                else SessionDiffContext(chatId)
            val interactionContext = ClientInteractionContext(clientRequester, chatId)

            // Check whether we can actually talk to AP or not
            val client = getChatClientApi(service)
            // The client is fetched before the null-agent check, so an unknown command with no
            // agents client throws instead of reporting the unknown command.
            val executor = service.agentsProvider.getExecutor(client)

            // This branch does not persist `toAppend` itself; it passes the list and `chatId` into
            // `agentExecutionCallback`.
            if (agent != null) {
                agent.execute(
                    agentReqMessage,
                    client,
                    interactionContext,
                    executor,
                    diffContext,
                    agentExecutionCallback(
                        readonlyAgent, uuidAsString, service, diffContext, toAppend, chatId,
                        clientRequester, executor, agentCommand
                    )
                )
            } else {
                // An unknown command is reported as one final chunk and stored as an assistant
                // message, so the chat history records the failed attempt.
                service.client.sendMessageChunk(
                    service.streamingMethod,
                    MessageChunkParams(
                        uuidAsString,
                        "Unknown agent command: $agentCommand",
                        true
                    )
                )
                toAppend.add(TasksChatAssistantMessage("Unknown agent command: $agentCommand"))
                service.chatsRepository.appendMessages(
                    chatId,
                    *toAppend.toTypedArray()
                )
            }
        }
    }
}
