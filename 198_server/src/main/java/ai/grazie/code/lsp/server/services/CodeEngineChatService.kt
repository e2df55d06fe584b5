/*
 * Keeps chat conversations in memory, keyed by UUID, and answers the LSP chat requests: sending a
 * message, setting an opening assistant message, reading, deleting, renaming, duplicating and
 * listing chats. sendMessage appends the user message and starts a cancellable coroutine. That
 * coroutine either hands a slash command to an agent, or streams the LLM reply to the client as
 * chat/messageChunk notifications. In the LLM case it asks the model again while the model returns
 * function calls, adding their responses to the history each time. When a new chat's first request
 * finishes, a second coroutine builds a title from the history, stores it and notifies the client.
 * connect must be called before sendMessage, because client and server are lateinit.
 */
package ai.grazie.code.lsp.server.services

import ai.grazie.api.gateway.client.SuspendableAPIGatewayClient
import ai.grazie.code.lsp.server.Clients
import ai.grazie.code.lsp.server.features.CachesConfig
import ai.grazie.code.lsp.server.features.CancellableCoroutineManager
import ai.grazie.code.lsp.server.features.ChangeTitleNotificationParams
import ai.grazie.code.lsp.server.features.ChatDeleteParams
import ai.grazie.code.lsp.server.features.ChatDeleteResult
import ai.grazie.code.lsp.server.features.ChatDuplicateParams
import ai.grazie.code.lsp.server.features.ChatDuplicateResult
import ai.grazie.code.lsp.server.features.ChatFileContextAttachment
import ai.grazie.code.lsp.server.features.ChatHistoryParams
import ai.grazie.code.lsp.server.features.ChatHistoryResult
import ai.grazie.code.lsp.server.features.ChatIdsAndNamesResult
import ai.grazie.code.lsp.server.features.ChatRenameParams
import ai.grazie.code.lsp.server.features.ChatRenameResult
import ai.grazie.code.lsp.server.features.ChatSendMessageParams
import ai.grazie.code.lsp.server.features.ChatSetSystemPromptParams
import ai.grazie.code.lsp.server.features.ChatSetSystemPromptResult
import ai.grazie.code.lsp.server.features.ConnectableChatService
import ai.grazie.code.lsp.server.features.FileRequest
import ai.grazie.code.lsp.server.features.FileRequestUtil
import ai.grazie.code.lsp.server.features.MessageChunkParams
import ai.grazie.code.lsp.server.features.StreamingResponseWithChatId
import ai.grazie.code.lsp.server.features.agents.AgentProvider
import ai.grazie.code.lsp.server.features.agents.ClientInteractionContext
import ai.grazie.code.lsp.server.features.agents.DevAgent
import ai.grazie.code.lsp.server.features.agents.ExploreAgent
import ai.grazie.code.lsp.server.features.agents.FindAgent
import ai.grazie.code.lsp.server.features.agents.SearchAgent
import ai.grazie.code.lsp.server.features.agents.WrenchAgent
import ai.grazie.code.lsp.server.features.agents.execution.SessionDiffContext
import ai.grazie.code.lsp.server.features.sendMessageChunk
import ai.grazie.code.lsp.server.server.LanguageServer
import ai.grazie.model.llm.chat.v5.LLMChat
import ai.grazie.model.llm.data.stream.LLMStreamData
import ai.grazie.model.llm.data.stream.LLMStreamFunctionCall
import ai.grazie.model.llm.data.stream.LLMStreamText
import ai.grazie.model.llm.profile.LLMProfileID
import ai.grazie.model.llm.prompt.LLMPromptID
import ai.grazie.model.task.data.TaskStreamFunctionCall
import ai.grazie.model.task.data.TaskStreamText
import ai.grazie.model.task.library.v2.chat.TasksChatAssistantMessage
import ai.grazie.model.task.library.v2.chat.TasksChatFunctionCallMessage
import ai.grazie.model.task.library.v2.chat.TasksChatFunctionResponseMessage
import ai.grazie.model.task.library.v2.chat.TasksChatMessage
import ai.grazie.model.task.library.v2.chat.TasksChatUserMessage
import ai.grazie.model.task.library.v2.text.TextGenerateChatTitleTask
import ai.grazie.utils.attributes.Attributes
import ai.grazie.utils.mpp.LoggerFactory

import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

import kotlinx.coroutines.flow.Flow

import org.eclipse.lsp4j.jsonrpc.Endpoint
import org.eclipse.lsp4j.services.LanguageClient

/**
 * Chats live in a ConcurrentHashMap because request handlers and background coroutines read and
 * replace them at the same time; cachesConfig is used only to build the AgentProvider.
 */
class CodeEngineChatService(
    private val clients: Clients,
    private val coroutineManager: CancellableCoroutineManager,
    cachesConfig: CachesConfig? = null,
) : ConnectableChatService {
    /**
     * The chunks sent with this method carry the request UUID returned by sendMessage, not the
     * chat id, so the client matches chunks to the request it made.
     */
    internal val streamingMethod = "chat/messageChunk"
    private val changeTitleNotificationMethod = "chat/changeTitleNotification"

    /**
     * chatName stays null until generateAndSetTitle or renameChat sets it. history is always
     * created as a CopyOnWriteArrayList, so copying or mapping it while the streaming coroutine
     * appends does not throw ConcurrentModificationException.
     */
    private data class Chat(
        val chatName: String?,
        val history: MutableList<TasksChatMessage>,
    )

    /**
     * Set only by connect; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var client: LanguageClient
    private lateinit var server: LanguageServer
    private val chats: MutableMap<UUID, Chat> = ConcurrentHashMap()
    private val titleFeature = TextGenerateChatTitleTask
    private val agentProvider = AgentProvider(cachesConfig)

    companion object {
        internal val logger = LoggerFactory.create(CodeEngineChatService::class.qualifiedName!!)
    }

    /**
     * server is asserted non-null, so connecting with a null server throws NullPointerException.
     */
    override fun connect(client: LanguageClient, server: LanguageServer?) {
        this.client = client
        this.server = server!!
    }

    /**
     * Returns at once with the request id and chat id; the answer itself arrives later as streamed
     * chunks. The future fails only when no chat client is available.
     */
    override fun sendMessage(params: ChatSendMessageParams): CompletableFuture<StreamingResponseWithChatId> {
        val chatClient = try {
            getChatLlmApiClient()
        } catch (e: Throwable) {
            return CompletableFuture.failedFuture(e)
        }

        // This id names the request and its coroutine and is distinct from chatId; a follow-up
        // message in the same chat gets a new one.
        val uuid = UUID.randomUUID()
        val uuidAsString = uuid.toString()

        // A missing chatId, or one not in the map, creates a new empty chat. A malformed id string
        // throws IllegalArgumentException from this method rather than failing the future.
        val chatId = params.chatId?.let { UUID.fromString(it) } ?: UUID.randomUUID()
        val chat = chats.computeIfAbsent(chatId) { Chat(null, CopyOnWriteArrayList<TasksChatMessage>()) }
        val messageHistory: MutableList<TasksChatMessage> = chat.history
        // Checked before the user message is added. A chat counts as new when it is empty or holds
        // only the greeting from setSystemPrompt. Example: right after setSystemPrompt the size is
        // 1, so the chat is new; after one exchange the size is at least 3, so it is not.
        val newChatFlag = messageHistory.isEmpty() || (
                    messageHistory.size == 1 && messageHistory.first() is TasksChatAssistantMessage)
        messageHistory.add(
            TasksChatUserMessage(params.message)
        )

        val context = LLMFunctionContext(client, server.clientService, uuidAsString)

        // The coroutine is registered under the request uuid, the same id the client receives in
        // the reply and in every chunk.
        coroutineManager.launchCancellable(uuid)
        {
            var encounteredFunctionCall = false
            var encounteredText = false
            val resultMessage = StringBuilder()
            val possibleFunction: MutableList<TasksChatFunctionCallMessage> = mutableListOf()

            logger.withTimer({ "Chat message processing" }) {
                if (getResponseStrategy(params.message) == ChatResponseStrategy.AGENT) {
                    handleAgentExecutionRequest(params.message, uuidAsString, chatId, messageHistory)
                } else {
                    // repeat the request while the model keeps calling functions
                    do {
                        // The flags are reset each round, so the loop ends after the first round
                        // in which the model returns no function call.
                        encounteredFunctionCall = false
                        encounteredText = false
                        resultMessage.clear()
                        possibleFunction.clear()

                        // The whole history is sent every round, including the call and response
                        // pairs that handle appended in the previous round.
                        chatClient.chat(
                            LLMPromptID("code-engine-chat"),
                            LLMProfileID("openai-gpt-4"),
                            toLLMChat(messageHistory, true),
                            Attributes(),
                        ).collect { data ->
                            when (data) {
                                is LLMStreamText -> {
                                    encounteredText = true
                                    resultMessage.append(data.content)
                                    // Each text piece is forwarded right away as a non-final
                                    // chunk; the closing chunk is sent only after the last round.
                                    client.sendMessageChunk(
                                        streamingMethod,
                                        MessageChunkParams(uuidAsString, data.content, isLast = false)
                                    )
                                }

                                is LLMStreamFunctionCall -> {
                                    encounteredFunctionCall = true
                                    val name = data.name
                                    // A named chunk starts a new call. A nameless chunk extends
                                    // the last call, and is dropped if no call has started yet.
                                    if (name != null) {
                                        possibleFunction.add(TasksChatFunctionCallMessage(name, data.content))
                                    } else if (possibleFunction.isNotEmpty()) {
                                        // a chunk without a name continues the previous function call
                                        val last = possibleFunction.removeAt(possibleFunction.lastIndex)
                                        possibleFunction.add(
                                            TasksChatFunctionCallMessage(last.functionName, last.content + data.content)
                                        )
                                    }
                                }

                                else -> {}
                            }
                        }

                        // All text from one round is stored as a single assistant message, even
                        // when the same round also produced function calls.
                        if (encounteredText) {
                            messageHistory.add(TasksChatAssistantMessage(resultMessage.toString()))
                        }
                        if (encounteredFunctionCall) {
                            handle(possibleFunction, context, messageHistory)
                        }
                    } while (encounteredFunctionCall)

                    // An empty chunk with isLast marks the end of a plain reply; the agent path
                    // sends its own closing chunks.
                    client.sendMessageChunk(streamingMethod, MessageChunkParams(uuidAsString, "", isLast = true))
                }
            }

        }.invokeOnCompletion {
            // invokeOnCompletion runs when the coroutine finishes normally, fails or is cancelled,
            // so a new chat gets a title in each of these cases.
            if (newChatFlag) {
                coroutineManager.launchCancellable(UUID.randomUUID()) {
                    generateAndSetTitle(chatId)
                }
            }
        }

        val reply = StreamingResponseWithChatId(uuidAsString, chatId.toString())
        return CompletableFuture.completedFuture(reply)
    }

    /**
     * Every call is answered before anything is added to the history. associateWith builds an
     * insertion-ordered map, so each call and its response are then appended as adjacent pairs in
     * the order the calls arrived.
     */
    private fun handle(
        functionCalls: List<TasksChatFunctionCallMessage>,
        context: LLMFunctionContext,
        messageHistory: MutableList<TasksChatMessage>,
    ) {
        val result = functionCalls.associateWith { functionCall ->
            respondToFunctionCall(context, functionCall)
        }

        result
            .forEach { (functionCall, response) ->
                messageHistory.add(
                    TasksChatFunctionCallMessage(functionCall.functionName, functionCall.content)
                )
                messageHistory.add(
                    TasksChatFunctionResponseMessage(response.functionName, response.result)
                )
            }
    }

    /**
     * Replaces any chat already stored under this id, dropping its history and name. The prompt
     * goes in as an assistant message at index 0, which sendMessage's new-chat check and
     * toLLMChatForTitleGeneration both treat as a greeting.
     */
    override fun setSystemPrompt(params: ChatSetSystemPromptParams): CompletableFuture<ChatSetSystemPromptResult> {
        val chatId = params.chatId?.let { UUID.fromString(it) } ?: UUID.randomUUID()

        chats[chatId] =
            Chat(null, CopyOnWriteArrayList<TasksChatMessage>(listOf(TasksChatAssistantMessage(params.prompt))))

        return CompletableFuture.completedFuture(ChatSetSystemPromptResult(chatId.toString()))
    }

    /**
     * An unknown chat gives an empty list rather than an error; each message is rendered with its
     * toString.
     */
    override fun getChatHistory(params: ChatHistoryParams): CompletableFuture<ChatHistoryResult> {
        val chatId = UUID.fromString(params.chatId)

        val history = chats[chatId]?.history?.map { it.toString() } ?: emptyList()

        return CompletableFuture.completedFuture(ChatHistoryResult(history))
    }

    override fun deleteChat(params: ChatDeleteParams): CompletableFuture<ChatDeleteResult> {
        val chatId = UUID.fromString(params.chatId)
        val success = chats.remove(chatId) != null

        return CompletableFuture.completedFuture(ChatDeleteResult(success))
    }

    /**
     * Chats without a name map to null.
     */
    override fun getAllChatIdsAndNames(): CompletableFuture<ChatIdsAndNamesResult> {
        return CompletableFuture.completedFuture(
            ChatIdsAndNamesResult(toUuidStringChatNameMap(chats))
        )
    }

    /**
     * Only an existing chat is renamed; an unknown id reports false and changes nothing.
     */
    override fun renameChat(params: ChatRenameParams): CompletableFuture<ChatRenameResult> {
        val chatId = UUID.fromString(params.chatId)
        val chat = chats[chatId]
        var success = false

        if (chat != null) {
            chats.computeIfPresent(chatId) { _, current -> current.copy(chatName = params.newName) }
            success = true
        }

        return CompletableFuture.completedFuture(ChatRenameResult(success))
    }

    /**
     * The copy gets a fresh random id, the same name and a new list holding the same message
     * objects, so later messages to either chat do not appear in the other.
     */
    @Suppress("detekt:UnusedPrivateProperty")
    override fun duplicateChat(params: ChatDuplicateParams): CompletableFuture<ChatDuplicateResult> {
        val chatId = UUID.fromString(params.chatId)
        val chatCopyId = UUID.randomUUID()
        val chat = chats[chatId]
        var success = false

        if (chat != null) {
            chats[chatCopyId] = chat.copy(history = CopyOnWriteArrayList(chat.history))
            success = chats[chatCopyId] != null
        }

        return CompletableFuture.completedFuture(
            ChatDuplicateResult(
                success,
                if (success) chatCopyId.toString() else null
            )
        )
    }

    /**
     * Each attachment becomes a get_file call whose content is the Gson JSON of a
     * FileRequest.WithUri for the attachment's uri.
     */
    internal fun translateToFunctionCalls(attachments: List<ChatFileContextAttachment>): List<TasksChatFunctionCallMessage> {
        return attachments.map {
            val json = FileRequestUtil.gson.toJson(FileRequest.WithUri(it.uri))
            TasksChatFunctionCallMessage("get_file", json)
        }
    }

    /**
     * Named chunks start a new call and nameless chunks extend the current one. Example:
     * ("a","{x"), (null,"}"), ("b","{}") gives a:"{x}" and b:"{}". Content that arrives before any
     * named chunk is never emitted, because its name stays null.
     */
    internal suspend fun collectFunctionCalls(flow: Flow<TaskStreamFunctionCall>): List<TasksChatFunctionCallMessage> {
        var currentFunctionName: String? = null
        var currentFunctionCallString = StringBuilder()
        val functionCalls = mutableListOf<TasksChatFunctionCallMessage>()

        flow.collect { functionCall ->
            val newFunctionName = functionCall.name
            if (newFunctionName != null) {
                // a named chunk starts a new function call
                addFunctionCall(functionCalls, currentFunctionName, currentFunctionCallString)
                currentFunctionName = newFunctionName
                currentFunctionCallString = StringBuilder()
            }
            currentFunctionCallString.append(functionCall.content)
        }
        addFunctionCall(functionCalls, currentFunctionName, currentFunctionCallString)
        return functionCalls
    }

    /**
     * Drops a call that has no name or no content, which also covers the state before the first
     * named chunk.
     */
    private fun addFunctionCall(functionCalls: MutableList<TasksChatFunctionCallMessage>, name: String?, content: StringBuilder) {
        if (name != null && content.isNotEmpty()) {
            functionCalls.add(TasksChatFunctionCallMessage(name, content.toString()))
        }
    }

    /**
     * Without a chat client it only logs a warning. The !! lookup throws NullPointerException if
     * the chat was deleted before this runs.
     */
    internal suspend fun generateAndSetTitle(chatId: UUID) {
        val chatClient = clients.chatClient.get()
        if (chatClient == null) {
            logger.warning { "Chat client is not available, the chat title is not generated" }
            return
        }

        // toMutableList takes a snapshot, so messages added while the title streams are not part
        // of the prompt.
        val title = titleFeature.default(
            toLLMChatForTitleGeneration(
                chats[chatId]!!.history.toMutableList()
            )
        )

        val stringBuilder = StringBuilder("")

        // Only the text parts of the stream are kept; the concatenated text is used as the title.
        chatClient.tasksWithStreamData()
            .execute(title)
            .collect {
                if (it is TaskStreamText) {
                    stringBuilder.append(it.content)
                }
            }

        // replace succeeds only if the stored Chat still equals the one just read. A rename made
        // in the meantime therefore keeps the name the user chose.
        val chat = chats[chatId]
        if (chat != null && chat.chatName == null &&
            chats.replace(chatId, chat, chat.copy(chatName = stringBuilder.toString()))
        ) {

            val params = ChangeTitleNotificationParams(chatId.toString(), stringBuilder.toString())

            (client as? Endpoint)?.apply {
                // The notification goes out only when the client object also implements the lsp4j
                // Endpoint interface; otherwise the title is stored but not announced.
                sendTitleChangeNotification(params)
            } ?: run {
                logger.info { "Client is not an endpoint, the title change notification is not sent" }
            }

            logger.info { "Chat title is set" }
        } else {
            // This branch is also taken when the chat already has a name or when the replace lost
            // to a concurrent change.
            logger.warning { "Chat is not found, the chat title is not set" }
        }
    }

    private fun Endpoint.sendTitleChangeNotification(params: ChangeTitleNotificationParams) {
        notify(changeTitleNotificationMethod, params)
    }

    /**
     * Skipping the leading greeting means a chat started with setSystemPrompt gets its title from
     * the user's messages. Example: [greeting, user, assistant] becomes [user, assistant].
     */
    private fun toLLMChatForTitleGeneration(messages: MutableList<TasksChatMessage>): LLMChat {
        return if (messages.isNotEmpty() && messages.first() is TasksChatAssistantMessage) {
            // For chats with custom assistant greeting, start chat from the second message
            toLLMChat(messages.subList(1, messages.size), false)
        } else {
            toLLMChat(messages, false)
        }
    }

    /**
     * User and assistant text are passed through, and function call messages are never included.
     * Function responses are included only when shouldLogFunctions is true: sendMessage passes
     * true and title generation passes false.
     */
    internal fun toLLMChat(
        messages: List<TasksChatMessage>,
        shouldLogFunctions: Boolean,
    ): LLMChat = LLMChat.Builder().apply {
        messages.forEach {
            when {
                it is TasksChatUserMessage -> {
                    user(it.content)
                }

                it is TasksChatAssistantMessage -> {
                    assistantText(it.content)
                }

                it is TasksChatFunctionCallMessage -> {
                    // function calls are not passed to the model
                }

                it is TasksChatFunctionResponseMessage && shouldLogFunctions -> {
                    function(it.functionName, it.result)
                }

                else -> {
                    // we don't support other types of messages
                }
            }
        }
    }.build()

    /**
     * Throws when no chat client is set; sendMessage turns this into a failed future.
     */
    fun getChatLlmApiClient(): ChatLlmApiClient {
        return CodeEngineChatServiceApiClient(clients.chatClient.get() ?: throw Exception("Unauthorized"))
    }

    //MARK:- Agents

    //from request determine whether to use simple chat or agent
    // IF:    request starts with '/', then
    //           separate agent code name from query
    //           find agent by agent code
    //           run this agent with query
    //        ELSE:
    //           pass all chat handling to LLM

    enum class ChatResponseStrategy {
        /**
         * Plain messages are answered through the LLM loop in sendMessage.
         */
        PLAIN,
        /**
         * Messages starting with a slash are handed to handleAgentExecutionRequest.
         */
        AGENT
    }

    internal fun getResponseStrategy(request: String): ChatResponseStrategy {
        // Leading whitespace is ignored. A lone "/" also counts as an agent request, and then
        // fails as an unknown command.
        if (request.trim().startsWith("/")) {
            return ChatResponseStrategy.AGENT
        } else {
            return ChatResponseStrategy.PLAIN
        }
    }

    /**
     * Runs inside sendMessage's coroutine and writes to the same history list.
     */
    internal suspend fun handleAgentExecutionRequest(request: String, uuid: String, chatId: UUID, chatHistory: MutableList<TasksChatMessage>) {
        // The command is the text up to the first space and the query is the rest. Example: "/find
        // foo bar" gives "/find" and "foo bar". With no space, substringAfter returns the whole
        // string, so "/find" gives the query "/find".
        val agentCommand = request.trim().substringBefore(' ')
        val query = request.trim().substringAfter(' ')

        val agent = when (agentCommand) {
            "/search" -> SearchAgent(agentProvider)
            "/wrench" -> WrenchAgent(agentProvider)
            "/explore" -> ExploreAgent(agentProvider)
            "/dev" -> DevAgent(agentProvider)
            "/find" -> FindAgent(agentProvider)
            else -> null
        }
        if (agent != null) {
            // Throws "Unauthorized" when no gateway client is set, ending the coroutine without a
            // closing chunk.
            val client = getChatClientApi()
            // Only the agents that edit files record their changes.
            val diffContext = if (agent is DevAgent || agent is WrenchAgent) SessionDiffContext(chatId) else null
            // Every state of the run is streamed to the client, and the final one is also stored
            // as an assistant message.
            val handleAgentExecutionData = AgentExecutionDataHandler(uuid, this, chatHistory, isReadonly = diffContext == null)
            val interaction = ClientInteractionContext(server.clientService, chatId)
            agent.execute(query, client, interaction, agentProvider.getExecutor(client), diffContext, handleAgentExecutionData)
        } else {
            // An unknown command gets a single final chunk, and the same text is stored as the
            // assistant's reply.
            val agentNotFoundText = "Unknown agent command: $agentCommand"
            client.sendMessageChunk(streamingMethod, MessageChunkParams(uuid, agentNotFoundText, isLast = true))
            chatHistory.add(TasksChatAssistantMessage(agentNotFoundText))
        }
    }

    /**
     * Makes a new map, so callers never hold a live view of the chats.
     */
    private fun toUuidStringChatNameMap(chats: MutableMap<UUID, Chat>): Map<String, String?> =
        chats
            .mapKeys { it.key.toString() }
            .mapValues { it.value.chatName }

    private fun getChatClientApi(): SuspendableAPIGatewayClient {
        return clients.chatClient.get() ?: throw Exception("Unauthorized")
    }

    /**
     * Adapts the gateway client to ChatLlmApiClient by forwarding every argument unchanged to the
     * v7 LLM chat endpoint.
     */
    private class CodeEngineChatServiceApiClient(val chatClient: SuspendableAPIGatewayClient) : ChatLlmApiClient {
        override suspend fun chat(prompt: LLMPromptID, profile: LLMProfileID, chat: LLMChat, parameters: Attributes): Flow<LLMStreamData> {
            return chatClient.llm().v7().chat(prompt, profile, chat, parameters)
        }
    }

}
