/*
 * Keeps chat conversations in an in-memory map keyed by UUID and answers the LSP chat requests for
 * setting a system prompt, reading history, listing, renaming, deleting and sending messages.
 * sendMessage appends the user message, then launches a cancellable coroutine that streams the
 * model's text to the client as message chunks. When a round of the stream contains function
 * calls, the coroutine runs them, appends each call and its response to the history and queries
 * the model again. It stops only after a round with no function call. connect has to run before
 * any streaming starts, because the coroutine reads the lateinit client and server.
 */
package ai.grazie.code.lsp.server.services

import ai.grazie.code.features.java.resolve.JavaSymbolCollector
import ai.grazie.code.features.kotlin.resolve.KotlinSymbolCollector
import ai.grazie.code.features.python.resolve.PythonSymbolCollector
import ai.grazie.code.files.jvm.JVMLanguageProvider
import ai.grazie.code.files.model.Language
import ai.grazie.code.lsp.server.Clients
import ai.grazie.code.lsp.server.features.CancellableCoroutineManager
import ai.grazie.code.lsp.server.features.ChatDeleteParams
import ai.grazie.code.lsp.server.features.ChatDeleteResult
import ai.grazie.code.lsp.server.features.ChatHandler
import ai.grazie.code.lsp.server.features.ChatHistoryParams
import ai.grazie.code.lsp.server.features.ChatHistoryResult
import ai.grazie.code.lsp.server.features.ChatIdsAndNamesResult
import ai.grazie.code.lsp.server.features.ChatRenameParams
import ai.grazie.code.lsp.server.features.ChatRenameResult
import ai.grazie.code.lsp.server.features.ChatSendMessageParams
import ai.grazie.code.lsp.server.features.ChatSetSystemPromptParams
import ai.grazie.code.lsp.server.features.ChatSetSystemPromptResult
import ai.grazie.code.lsp.server.features.LLMFunctionResultNotificationParams
import ai.grazie.code.lsp.server.features.LSPDocumentProvider
import ai.grazie.code.lsp.server.features.MessageChunkParams
import ai.grazie.code.lsp.server.features.PARSEABLE_LANGUAGES
import ai.grazie.code.lsp.server.features.StreamingResponseWithChatId
import ai.grazie.code.lsp.server.features.WorkDoneProgressNotification
import ai.grazie.code.lsp.server.features.sendMessageChunk
import ai.grazie.code.lsp.server.features.textByPath
import ai.grazie.code.lsp.server.features.withFailedFutureErrorHandling
import ai.grazie.code.lsp.server.features.withStreamingErrorHandling
import ai.grazie.code.lsp.server.runWithToken
import ai.grazie.code.lsp.server.server.LanguageServer
import ai.grazie.model.task.data.TaskStreamExecutionMetadata
import ai.grazie.model.task.data.TaskStreamFunctionCall
import ai.grazie.model.task.data.TaskStreamQuotaMetaData
import ai.grazie.model.task.data.TaskStreamText
import ai.grazie.model.task.library.v2.chat.CodeAIAssistantProduct
import ai.grazie.model.task.library.v2.chat.CodeAIAssistantTask
import ai.grazie.model.task.library.v2.chat.TasksChat
import ai.grazie.model.task.library.v2.chat.TasksChatAssistantMessage
import ai.grazie.model.task.library.v2.chat.TasksChatFunctionCallMessage
import ai.grazie.model.task.library.v2.chat.TasksChatFunctionResponseMessage
import ai.grazie.model.task.library.v2.chat.TasksChatMessage
import ai.grazie.model.task.library.v2.chat.TasksChatUserMessage
import ai.grazie.utils.mpp.LoggerFactory

import com.google.gson.Gson

import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.runBlocking

import org.eclipse.lsp4j.services.LanguageClient

/**
 * Implements ChatHandler on top of a shared chat map; all state lives in this instance and is lost
 * when it is discarded.
 */
class CodeEngineChatService(
    private val clients: Clients,
    private val coroutineManager: CancellableCoroutineManager,
) : ChatHandler {

    /**
     * The notification method used both for streamed text chunks and for the streaming error
     * handler in sendMessage.
     */
    private val streamingMethod = "chat/messageChunk"
    private val lLMFunctionNotificationMethod = "chat/LLMFunctionNotification"
    /**
     * Reading either lateinit field before connect throws UninitializedPropertyAccessException,
     * which in sendMessage would surface inside the launched coroutine.
     */
    private lateinit var client: LanguageClient
    private lateinit var server: LanguageServer

    /** TODO: per-user disk caching. */
    private val chats: MutableMap<UUID, Chat> = mutableMapOf()

    fun connect(client: LanguageClient, server: LanguageServer) {
        this.client = client
        this.server = server
    }

    override fun setSystemPrompt(params: ChatSetSystemPromptParams): CompletableFuture<ChatSetSystemPromptResult> =
        withFailedFutureErrorHandling {
            // A missing chatId creates a new chat; a given one must parse as a UUID, and
            // UUID.fromString throws on a malformed string.
            val chatId = if (params.chatId == null) {
                UUID.randomUUID()
            } else {
                UUID.fromString(params.chatId)
            }

            // Assigning replaces any existing chat under this id, dropping its name and history;
            // the prompt becomes the first history entry as an assistant message.
            chats[chatId] = Chat(chatName = null, history = mutableListOf(TasksChatAssistantMessage(params.prompt)))
            CompletableFuture.completedFuture(ChatSetSystemPromptResult(chatId.toString()))
        }

    override fun getChatHistory(params: ChatHistoryParams): CompletableFuture<ChatHistoryResult> =
        withFailedFutureErrorHandling {
            val chatId = UUID.fromString(params.chatId)
            val chat = chats[chatId]
            // An unknown id yields an empty list rather than an error, and each message is
            // rendered with its toString.
            val result = chat?.history?.map { it.toString() }.orEmpty()
            CompletableFuture.completedFuture(ChatHistoryResult(result))
        }

    override fun deleteChat(params: ChatDeleteParams): CompletableFuture<ChatDeleteResult> =
        withFailedFutureErrorHandling {
            val chatId = UUID.fromString(params.chatId)
            // remove returns the previous value, so the result is true only when the chat existed.
            val result = chats.remove(chatId)
            CompletableFuture.completedFuture(ChatDeleteResult(result != null))
        }

    override fun getAllChatIdsAndNames(): CompletableFuture<ChatIdsAndNamesResult> =
        withFailedFutureErrorHandling {
            CompletableFuture.completedFuture(ChatIdsAndNamesResult(toUuidStringChatNameMap(chats)))
        }

    override fun renameChat(params: ChatRenameParams): CompletableFuture<ChatRenameResult> =
        withFailedFutureErrorHandling {
            val chatId = UUID.fromString(params.chatId)
            // Chat is immutable, so renaming removes it and stores a copy; the copy is shallow and
            // keeps the same history list object.
            val chat = chats.remove(chatId)

            val result =
                if (chat != null) {
                    chats[chatId] = chat.copy(chatName = params.newName)
                    true
                } else {
                    false
                }

            CompletableFuture.completedFuture(ChatRenameResult(result))
        }

    override fun sendMessage(params: ChatSendMessageParams): CompletableFuture<StreamingResponseWithChatId> =
        withFailedFutureErrorHandling {
            // Without a chat client the request fails as "Unauthorized" before the chat map is
            // touched.
            val chatClient = clients.chatClient.get()
                ?: return@withFailedFutureErrorHandling CompletableFuture.failedFuture(Exception("Unauthorized"))

            // The request id names the cancellable coroutine and tags every streamed chunk; it is
            // separate from the chat id returned alongside it.
            val requestId = UUID.randomUUID()
            val requestIdAsString = requestId.toString()

            val chatId =
                if (params.chatId == null) {
                    UUID.randomUUID()
                } else {
                    UUID.fromString(params.chatId)
                }

            /** TODO: add a way to easily visualize chat context to aid in debugging. */
            val messageHistory = chats.getOrPut(chatId) { Chat(chatName = null, history = mutableListOf()) }.history
            // getOrPut creates an unnamed empty chat for a new or unknown id, so the user message
            // is always recorded before streaming begins.
            messageHistory.add(TasksChatUserMessage(params.message))

            // Launches asynchronously; sendMessage returns its ids without waiting for the model's
            // answer.
            coroutineManager.launchCancellable(requestId) {
                clients.jwtTokenProvider.runWithToken(this) {
                    var encounteredFunctionCall = false
                    var encounteredText = false
                    // Declared outside the loop, so text from every round, including text sent
                    // alongside function calls, ends up in the final assistant message.
                    val resultMessage = StringBuilder()
                    // Collects the completed function calls of one round; it is cleared after they
                    // are answered.
                    val possibleFunction = mutableListOf<TaskStreamFunctionCall>()
                    val functions = listOf(GET_FILE_LLM_FUNCTION_NAME, GET_CURRENT_CODE_LLM_FUNCTION_NAME, GET_OBJECT_LLM_FUNCTION_NAME)

                    logger.withTimer(lazyMessage = { "Chat with functions" }) {
                        client.withStreamingErrorHandling(requestIdAsString, streamingMethod) {
                            // Each round rebuilds the task from the full history, so the function
                            // responses added in the previous round are sent back to the model.
                            while (true) {
                                encounteredText = false
                                encounteredFunctionCall = false
                                val model = CodeAIAssistantTask.default(
                                    CodeAIAssistantProduct("VSCode"),
                                    TasksChat.build { messages(messageHistory) },
                                    functions,
                                )

                                val content = StringBuilder()
                                // Reset each round. Function-call chunks are joined into one name
                                // and content pair per call before being queued.
                                var fname = StringBuilder()

                                // Streams one model response, dispatching on the chunk type;
                                // metadata and quota chunks are ignored.
                                chatClient.tasksWithStreamData()
                                    .execute(model)
                                    .collect {
                                        when (it) {
                                            is TaskStreamExecutionMetadata -> {
                                            }

                                            is TaskStreamQuotaMetaData -> {
                                            }

                                            is TaskStreamFunctionCall -> {
                                                encounteredFunctionCall = true
                                                // A chunk that carries a name starts a new call and
                                                // queues the previous one; continuation chunks have an
                                                // empty or null name and only add content.
                                                if (!it.name.isNullOrEmpty()) {
                                                    if (fname.isNotEmpty()) {
                                                        possibleFunction.add(TaskStreamFunctionCall(fname.toString(), content.toString()))
                                                        fname = StringBuilder()
                                                        content.setLength(0)
                                                    }
                                                    fname.append(it.name)
                                                }
                                                content.append(it.content)
                                            }

                                            is TaskStreamText -> {
                                                // Text is forwarded to the client at once, marked as
                                                // not final, and also accumulated for history.
                                                encounteredText = true
                                                val data = MessageChunkParams(requestIdAsString, it.content, false)
                                                resultMessage.append(it.content)
                                                client.sendMessageChunk(streamingMethod, data)
                                            }
                                        }
                                    }

                                // The stream end leaves the last call pending. For example, chunks
                                // ("a","{"), (null,"x}"), ("b","{}") queue ("a","{x}") when "b"
                                // arrives, and ("b","{}") is queued here.
                                if (encounteredFunctionCall) {
                                    // push current function
                                    possibleFunction.add(TaskStreamFunctionCall(fname.toString(), content.toString()))
                                }

                                // Mixed rounds are only logged; the function branch below still
                                // runs and the loop continues.
                                if (encounteredFunctionCall && encounteredText) {
                                    logger.warning({ "Got mixed response from LLM that includes both functions and text" })
                                }

                                // did we get any function
                                if (possibleFunction.isNotEmpty()) {
                                    // Re-merges the queued calls by name and drops entries with no
                                    // name or no content, then calls respondToFunctionCall once
                                    // for each remaining call.
                                    possibleFunction.asFlow().filterIsInstance<TaskStreamFunctionCall>()
                                        .collectFunctionCalls()
                                        .associateWith { function ->
                                            respondToFunctionCall(LLMFunctionContext(client, server.clientService, requestIdAsString), function)
                                        }
                                        .forEach { (fn, response) ->
                                            messageHistory.add(TasksChatFunctionCallMessage(fn.functionName, fn.content))
                                            // The call and its response are appended as a pair, in
                                            // that order, so the next round's history shows each
                                            // answer right after its request.
                                            messageHistory.add(
                                                TasksChatFunctionResponseMessage(
                                                    response.functionName,
                                                    response.result
                                                )
                                            )
                                        }
                                    possibleFunction.clear()
                                }

                                // We still might receive text from the LLM as well as function calls
                                // This can happen when the LLM explains the functions its calling
                                if (!encounteredFunctionCall) {
                                    // An empty chunk with the final flag set tells the client the
                                    // stream is finished.
                                    val data = MessageChunkParams(requestIdAsString, "", true)
                                    client.sendMessageChunk(streamingMethod, data)
                                    // Returning from the streaming lambda ends the while loop; the
                                    // accumulated text is stored as the assistant's reply.
                                    return@withStreamingErrorHandling messageHistory.add(
                                        TasksChatAssistantMessage(resultMessage.toString())
                                    )
                                }
                            }
                        }
                    }
                }
            }

            // Both ids go back to the client, which matches later chunks by the request id and
            // reuses the chat id for follow-up messages.
            CompletableFuture.completedFuture(StreamingResponseWithChatId(requestIdAsString, chatId.toString()))
        }

    // TODO: make this manual
    private suspend fun Flow<TaskStreamFunctionCall>.collectFunctionCalls():
            List<TasksChatFunctionCallMessage> {
        // collect function calls with name and content
        var name: String? = null
        // A chunk with a nonempty name starts a new call and flushes the previous one; nameless
        // chunks extend the current content. For example, (null,"x"), ("f","1"), ("","2") gives
        // one message ("f","12"), because the leading "x" has no name and is dropped.
        var content = StringBuilder()
        val functions = mutableListOf<TasksChatFunctionCallMessage>()
        this.collect { funcallChunk ->
            if (!funcallChunk.name.isNullOrEmpty()) {
                //  Flush last, it's a new function
                addFunctionCall(functions, name, content)
                name = funcallChunk.name
                content = StringBuilder()
                content.append(funcallChunk.content)
            } else {
                // keep adding up
                content.append(funcallChunk.content)
            }
        }
        // Flushes the call still being built once the flow ends.
        addFunctionCall(functions, name, content)

        return functions
    }

    /**
     * Chats without a name map to null, so the client receives every id, including unnamed ones.
     */
    private fun toUuidStringChatNameMap(chats: Map<UUID, Chat>): Map<String, String?> {
        // Map keys from UUID to String, then map their values from Chat to chatName
        return chats.mapKeys { it.key.toString() }
            .mapValues { it.value.chatName }
    }

    private fun addFunctionCall(
        functions: MutableList<TasksChatFunctionCallMessage>,
        name: String?,
        content: StringBuilder
    ) {
        // Skips a call that never received a name or has no content, which also makes the first
        // flush in collectFunctionCalls a no-op.
        if (name != null && content.isNotEmpty()) {
            functions.add(TasksChatFunctionCallMessage(name, content.toString()))
        }
    }

    /**
     * The history list is mutable and shared with any copy made by renameChat, and sendMessage
     * appends to it from its coroutine.
     */
    private data class Chat(
        val chatName: String?,
        val history: MutableList<TasksChatMessage>
    )

    companion object {
        /**
         * The logger is named after the class's qualified name, which is never null for this named
         * class, so the assertion cannot fail.
         */
        private val logger = LoggerFactory.create(CodeEngineChatService::class.qualifiedName!!)
    }
}
