/*
 * Serves chat requests from an LSP client, keeping each chat's messages in a ChatsRepository keyed
 * by UUID and streaming model replies back as JSON-RPC notifications. The client and server must
 * be supplied through connect before sendMessage runs. sendMessage hands back a request id and
 * chat id at once and does its work in a cancellable coroutine keyed by that request id: in agent
 * mode, agents collect context first, then the history plus the new messages goes to the model,
 * and the new messages are stored. After a normal finish, a second coroutine asks the model for a
 * chat title, saves it and notifies the client.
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
import ai.grazie.code.lsp.server.features.ChatMode
import ai.grazie.code.lsp.server.features.ChatRenameParams
import ai.grazie.code.lsp.server.features.ChatRenameResult
import ai.grazie.code.lsp.server.features.ChatSendMessageParams
import ai.grazie.code.lsp.server.features.ChatSetSystemPromptParams
import ai.grazie.code.lsp.server.features.ChatSetSystemPromptResult
import ai.grazie.code.lsp.server.features.ClientRequester
import ai.grazie.code.lsp.server.features.ConnectableChatService
import ai.grazie.code.lsp.server.features.FileRequest
import ai.grazie.code.lsp.server.features.FileRequestUtil
import ai.grazie.code.lsp.server.features.StreamingResponseWithChatId
import ai.grazie.code.lsp.server.features.agents.Agent
import ai.grazie.code.lsp.server.features.agents.AgentProvider
import ai.grazie.code.lsp.server.features.agents.ClientInteractionContext
import ai.grazie.code.lsp.server.features.agents.ExploreAgent
import ai.grazie.code.lsp.server.features.agents.ProjectContextAgent
import ai.grazie.code.lsp.server.features.agents.execution.SessionDiffContext
import ai.grazie.code.lsp.server.server.LanguageServer
import ai.grazie.code.lsp.server.services.storage.ChatsRepository
import ai.grazie.code.lsp.server.services.storage.InMemoryChatsRepository
import ai.grazie.code.lsp.server.services.storage.LspChat
import ai.grazie.model.llm.chat.v5.LLMChat
import ai.grazie.model.llm.data.stream.LLMStreamData
import ai.grazie.model.llm.profile.LLMProfileID
import ai.grazie.model.llm.prompt.LLMPromptID
import ai.grazie.model.task.data.TaskStreamFunctionCall
import ai.grazie.model.task.library.v2.chat.TasksChatAssistantMessage
import ai.grazie.model.task.library.v2.chat.TasksChatFunctionCallMessage
import ai.grazie.model.task.library.v2.chat.TasksChatFunctionResponseMessage
import ai.grazie.model.task.library.v2.chat.TasksChatMessage
import ai.grazie.model.task.library.v2.chat.TasksChatTaskCallMessage
import ai.grazie.model.task.library.v2.chat.TasksChatTaskMessage
import ai.grazie.model.task.library.v2.chat.TasksChatUserMessage
import ai.grazie.model.task.library.v2.text.TextGenerateChatTitleTask
import ai.grazie.utils.attributes.Attributes
import ai.grazie.utils.mpp.LoggerFactory
import ai.grazie.utils.mpp.MPPLogger

import java.util.UUID
import java.util.concurrent.CompletableFuture

import kotlin.time.DurationUnit
import kotlin.time.toDuration

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withTimeoutOrNull

import org.eclipse.lsp4j.jsonrpc.Endpoint
import org.eclipse.lsp4j.services.LanguageClient

open class CodeEngineChatService(
    private val clients: Clients,
    private val coroutineManager: CancellableCoroutineManager,
    cachesConfig: CachesConfig?,
    private val chatsRepository: ChatsRepository = InMemoryChatsRepository(),
) : ConnectableChatService {
    /**
     * Shared by every agent run and executor lookup in this service, built from the optional
     * caches config.
     */
    private val agentsProvider: AgentProvider = AgentProvider(cachesConfig = cachesConfig)
    private val streamingMethod = "chat/messageChunk"
    private val changeTitleNotificationMethod = "chat/changeTitleNotification"

    /**
     * Set by connect; reading either field before connect throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var client: LanguageClient
    private lateinit var server: LanguageServer

    private val titleFeature = TextGenerateChatTitleTask

    override fun connect(
        client: LanguageClient,
        server: LanguageServer?,
    ) {
        this.client = client
        // A null server fails here with a NullPointerException, so callers must pass a real
        // server.
        this.server = server!!
    }

    /**
     * Only plain Chat mode is rewritten: a message such as "  /explore x" becomes Agent after
     * trimming, while Edit or Agent requests keep their own mode.
     */
    fun getChatMode(request: ChatSendMessageParams): ChatMode = when (request.chatMode) {
        ChatMode.Chat ->
            if (request.message.trim().startsWith("/")) {
                // Slash commands typed in the plain chat mode are routed to the agent mode
                ChatMode.Agent
            } else {
                ChatMode.Chat
            }
        else -> request.chatMode
    }

    override fun sendMessage(params: ChatSendMessageParams): CompletableFuture<StreamingResponseWithChatId> {
        // If no client can be built, the failed future is returned before any chat is looked up or
        // created.
        val chatClient = try {
            getChatLlmApiClient()
        } catch (e: Throwable) {
            return CompletableFuture.failedFuture(e)
        }
        val requestId = UUID.randomUUID()
        val resultId = requestId.toString()

        // A malformed chatId makes UUID.fromString throw here, synchronously, instead of failing
        // the returned future.
        val chatId = params.chatId?.let { UUID.fromString(it) } ?: UUID.randomUUID()
        // An unknown id gets a new, empty chat under that same id.
        val currentChat = chatsRepository.getChat(chatId) ?: chatsRepository.createChat(chatId)

        val contextToAppend = mutableListOf<TasksChatMessage>()
        // The user message always comes first, ahead of any agent output added inside the
        // coroutine.
        contextToAppend += TasksChatUserMessage(params.message)

        // The coroutine's id is the same UUID that is returned to the client as the result id.
        coroutineManager.launchCancellable(id = requestId) {
            val agentContext = mutableListOf<String>()
            if (getChatMode(params) == ChatMode.Agent) {
                collectContextViaAgents(params, requestId, agentContext)
            }
            // Each string an agent produced is stored as an assistant message after the user
            // message.
            agentContext.mapTo(contextToAppend) { TasksChatAssistantMessage(it) }

            // Stored history and the new messages are joined, with function calls and responses
            // kept for the model.
            val llmChat = (currentChat.history + contextToAppend).toLLMChat(shouldLogFunctions = true)
            // Each streamed chunk is pushed on chat/messageChunk; if the client is not an
            // Endpoint, chunks are dropped without notice.
            chatClient.chat(LLMPromptID("lsp-chat"), LLMProfileID("lsp-chat-profile"), llmChat, Attributes())
                .collect { chunk ->
                    (client as? Endpoint)?.notify(streamingMethod, chunk)
                }
            // Storing happens only after the stream ends, so a cancelled or failed request leaves
            // the stored history unchanged.
            chatsRepository.appendMessages(chatId, *contextToAppend.toTypedArray())
        }.invokeOnCompletion { cause ->
            if (cause == null && currentChat.history.isNotEmpty()) {
                coroutineManager.launchCancellable(id = UUID.randomUUID()) {
                    generateAndSetTitle(chatId)
                }
            }
        }

        // Completes at once; the reply itself arrives through notifications.
        return CompletableFuture.completedFuture(
            StreamingResponseWithChatId(resultId, chatId.toString())
        )
    }

    private suspend fun collectContextViaAgents(
        params: ChatSendMessageParams,
        uuid: UUID,
        toAppend: MutableList<String>,
    ) {
        // A missing agents client throws inside the coroutine, which ends the request with a
        // cause, so no title is generated either.
        val api = clients.agentsClient.get()!!
        // Exploration runs before project context, so its output lands earlier in the appended
        // messages.
        if (params.collectExplorationResults) {
            runAgentAndAppend(ExploreAgent(agentsProvider), params, api, uuid, toAppend)
        }
        if (params.collectProjectContext) {
            runAgentAndAppend(ProjectContextAgent(agentsProvider), params, api, uuid, toAppend)
        }
    }

    private suspend fun runAgentAndAppend(
        agent: Agent,
        params: ChatSendMessageParams,
        api: SuspendableAPIGatewayClient,
        uuid: UUID,
        toAppend: MutableList<String>,
    ) {
        // Every string the agent emits through the callback is appended in order; the null
        // argument is passed as is.
        agent.execute(
            params.message,
            api,
            ClientInteractionContext(server.clientService, uuid),
            agentsProvider.getExecutor(api),
            null,
        ) { toAppend.add(it) }
    }

    private suspend fun SessionDiffContext.sendDiff(
        clientRequester: ClientRequester,
        agentId: UUID
    ) {
        // Waits at most five seconds for the client to show the diff; on timeout the call returns
        // with no error.
        withTimeoutOrNull(5.toDuration(DurationUnit.SECONDS)) {
            clientRequester.showDiff(agentId, this@sendDiff)
        }
    }

    override fun setSystemPrompt(params: ChatSetSystemPromptParams): CompletableFuture<ChatSetSystemPromptResult> {
        val chatId = params.chatId?.let { UUID.fromString(it) } ?: UUID.randomUUID()
        // Clearing first means the prompt becomes the chat's first message, which title generation
        // later skips.
        chatsRepository.clearChat(chatId)
        chatsRepository.appendMessages(chatId, TasksChatAssistantMessage(params.prompt))

        return CompletableFuture.completedFuture(ChatSetSystemPromptResult(chatId = chatId.toString()))
    }

    override fun getChatHistory(params: ChatHistoryParams): CompletableFuture<ChatHistoryResult> {
        val uuid = UUID.fromString(params.chatId)
        // A chat that does not exist yields an empty list rather than an error.
        val history = chatsRepository.getChat(uuid)?.history?.map { it.toString() } ?: emptyList()
        return CompletableFuture.completedFuture(ChatHistoryResult(history = history))
    }

    override fun deleteChat(params: ChatDeleteParams): CompletableFuture<ChatDeleteResult> {
        val uuid = UUID.fromString(params.chatId)
        // Reports whatever the repository says about the removal.
        val isSuccess = chatsRepository.removeChat(uuid)
        return CompletableFuture.completedFuture(ChatDeleteResult(isSuccess = isSuccess))
    }


    override fun getAllChatIdsAndNames(): CompletableFuture<ChatIdsAndNamesResult> {
        // associate keeps the last chat when two share an id string.
        fun List<LspChat>.toUuidStringChatNameMap(): Map<String, String> =
            associate { it.id.toString() to it.chatName }

        return CompletableFuture.completedFuture(ChatIdsAndNamesResult(chatsRepository.getAllChats().toUuidStringChatNameMap()))
    }

    override fun renameChat(params: ChatRenameParams): CompletableFuture<ChatRenameResult> {
        val chatId = UUID.fromString(params.chatId)
        chatsRepository.renameChat(chatId, params.newName)
        // Success is reported as true regardless of the repository's outcome.
        return CompletableFuture.completedFuture(ChatRenameResult(isSuccess = true))
    }

    override fun duplicateChat(params: ChatDuplicateParams): CompletableFuture<ChatDuplicateResult> {
        val chatId = UUID.fromString(params.chatId)
        val currentChat = chatsRepository.getChat(chatId)
        // copyChat is attempted only for an existing chat; otherwise the result is a failure with
        // a null id.
        val duplicatedChat = if (currentChat != null) {
            chatsRepository.copyChat(chatId)
        } else {
            null
        }

        return CompletableFuture.completedFuture(
            ChatDuplicateResult(
                isSuccess = duplicatedChat != null,
                chatId = duplicatedChat?.id?.toString()
            )
        )
    }

    /**
     * A fixed list of modes, independent of the chats stored.
     */
    override fun getChatModes(): CompletableFuture<List<ChatMode>> =
        CompletableFuture.completedFuture(listOf(ChatMode.Chat, ChatMode.Edit, ChatMode.Agent))

    override fun getAllChats(): CompletableFuture<List<LspChat>> =
        CompletableFuture.completedFuture(chatsRepository.getAllChats())

    // Each attached file becomes a "get_file" call carrying its URI as JSON
    private fun List<ChatFileContextAttachment>.translateToFunctionCalls(): List<TasksChatFunctionCallMessage> =
        map {
            val json = FileRequestUtil.gson.toJson(FileRequest.WithUri(it.uri))
            TasksChatFunctionCallMessage("get_file", json)
        }

    /**
     * Joins a stream of fragments into whole calls: a fragment with a name closes the current call
     * and starts a new one, and nameless fragments extend it. Example: (a,"{"), (null,"x}"),
     * (b,"") yields one call a with "{x}", because b ends with empty content.
     */
    private suspend fun Flow<TaskStreamFunctionCall>.collectFunctionCalls(): List<TasksChatFunctionCallMessage> {
        fun addFunctionCall(
            functions: ArrayList<TasksChatFunctionCallMessage>,
            name: String?,
            content: StringBuilder,
        ) {
            // Skips the state before the first named fragment and any call whose content stayed
            // empty.
            if (name != null && content.isNotEmpty()) {
                functions.add(TasksChatFunctionCallMessage(name, content.toString()))
            }
        }

        var name: String? = null
        var content = StringBuilder()
        val functions = ArrayList<TasksChatFunctionCallMessage>()

        collect { call ->
            if (call.name != null) {
                addFunctionCall(functions, name, content)
                name = call.name
                content = StringBuilder()
            }
            content.append(call.content)
        }
        // Flushes the last call, which no later named fragment closed.
        addFunctionCall(functions, name, content)
        return functions
    }

    private suspend fun generateAndSetTitle(chatId: UUID) {
        // Without a features client the title step is skipped, with only a warning logged.
        val chatClient: SuspendableAPIGatewayClient = clients.featuresClient.get() ?: run {
            logger.warning { "Features client is not available, chat title is not generated" }
            return
        }

        // Throws if the chat was removed between the reply and this coroutine.
        val currentChat = chatsRepository.getChat(chatId)!!

        val task = titleFeature.default(currentChat.history.toLLMChatForTitleGeneration())

        val titleBuilder = StringBuilder("")
        // The title is the concatenation of all streamed chunks, stored as is.
        chatClient.tasksWithStreamData().execute(task).collect { chunk -> titleBuilder.append(chunk) }
        chatsRepository.renameChat(chatId, titleBuilder.toString())

        val notification = ChangeTitleNotificationParams(
            chatId = chatId.toString(),
            title = titleBuilder.toString()
        )

        (client as? Endpoint)?.let {
            // The stored name is updated first, so the chat is renamed even if the client is not
            // an Endpoint and gets no notification.
            it.sendTitleChangeNotification(notification)
        } ?: logger.info { "Client is not an endpoint, title change notification is not sent" }

        logger.info { "Chat title is set" }
    }

    private fun Endpoint.sendTitleChangeNotification(params: ChangeTitleNotificationParams) {
        notify(changeTitleNotificationMethod, params)
    }

    // A leading assistant message is the stored system prompt; it is left out of title generation
    private fun List<TasksChatMessage>.toLLMChatForTitleGeneration(): LLMChat =
        if (this.isNotEmpty() && this.first() is TasksChatAssistantMessage) {
            this.subList(1, this.size).toLLMChat(shouldLogFunctions = false)
        } else {
            this.toLLMChat(shouldLogFunctions = false)
        }

    /**
     * Converts stored messages to the model's chat format; function calls and responses are kept
     * only when shouldLogFunctions is true, and task messages are always left out.
     */
    private fun List<TasksChatMessage>.toLLMChat(
        shouldLogFunctions: Boolean,
        extras: LLMChat.Builder.() -> Unit = {},
    ): LLMChat {
        val builder = LLMChat.Builder()
        forEach { message ->
            when (message) {
                is TasksChatUserMessage -> builder.user(message.content)
                is TasksChatAssistantMessage -> builder.assistantText(message.content)
                is TasksChatFunctionCallMessage -> if (shouldLogFunctions) {
                    builder.assistant(message.functionName, message.content)
                }
                is TasksChatFunctionResponseMessage -> if (shouldLogFunctions) {
                    builder.function(message.functionName, message.result)
                }
                is TasksChatTaskMessage -> {}
                is TasksChatTaskCallMessage -> {}
            }
        }
        // Extras run after all messages, so anything they add comes last in the chat.
        builder.extras()
        return builder.build()
    }

    /**
     * Open so that a subclass can supply another client; fails with "Unauthorized" when the
     * features client is missing.
     */
    @Throws(Exception::class)
    open fun getChatLlmApiClient(): ChatLlmApiClient {
        val chatClient = clients.featuresClient.get() ?: throw Exception("Unauthorized")
        return CodeEngineChatServiceApiClient(chatClient)
    }

    enum class ChatResponseStrategy {
        PLAIN,
        AGENT,
    }

    /**
     * Passes the prompt, profile, chat and parameters through unchanged to the gateway's LLM v7
     * chat endpoint.
     */
    private class CodeEngineChatServiceApiClient(
        val chatClient: SuspendableAPIGatewayClient,
    ) : ChatLlmApiClient {
        override suspend fun chat(
            prompt: LLMPromptID,
            profile: LLMProfileID,
            chat: LLMChat,
            parameters: Attributes,
        ): Flow<LLMStreamData> = chatClient.llm().v7().chat(prompt, profile, chat, parameters)
    }

    companion object {
        /**
         * Named after the class's qualified name and shared by all instances.
         */
        private val logger: MPPLogger = LoggerFactory.create(CodeEngineChatService::class.qualifiedName!!)
    }
}
