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
 * Chats live only in this in-memory map, keyed by UUID, and are lost when the server stops.
 */
class CodeEngineChatService(
    private val clients: Clients,
    private val coroutineManager: CancellableCoroutineManager,
) : ChatHandler {

    private val streamingMethod = "chat/messageChunk"
    private val lLMFunctionNotificationMethod = "chat/LLMFunctionNotification"
    private lateinit var client: LanguageClient
    private lateinit var server: LanguageServer

    /** TODO: per-user disk caching. */
    private val chats: MutableMap<UUID, Chat> = mutableMapOf()

    /**
     * Must be called before any request that streams or calls functions, because client and server
     * are lateinit and throw if read while unset.
     */
    fun connect(client: LanguageClient, server: LanguageServer) {
        this.client = client
        this.server = server
    }

    override fun setSystemPrompt(params: ChatSetSystemPromptParams): CompletableFuture<ChatSetSystemPromptResult> =
        withFailedFutureErrorHandling {
            // A null id starts a new chat. A chat id string that is not a valid UUID makes
            // UUID.fromString throw inside the error wrapper.
            val chatId = if (params.chatId == null) {
                UUID.randomUUID()
            } else {
                UUID.fromString(params.chatId)
            }

            // Replaces any existing chat under this id, dropping its name and history. The prompt
            // is stored as the first assistant message.
            chats[chatId] = Chat(chatName = null, history = mutableListOf(TasksChatAssistantMessage(params.prompt)))
            CompletableFuture.completedFuture(ChatSetSystemPromptResult(chatId.toString()))
        }

    override fun getChatHistory(params: ChatHistoryParams): CompletableFuture<ChatHistoryResult> =
        withFailedFutureErrorHandling {
            val chatId = UUID.fromString(params.chatId)
            val chat = chats[chatId]
            // An unknown id gives an empty history, not an error.
            val result = chat?.history?.map { it.toString() }.orEmpty()
            CompletableFuture.completedFuture(ChatHistoryResult(result))
        }

    override fun deleteChat(params: ChatDeleteParams): CompletableFuture<ChatDeleteResult> =
        withFailedFutureErrorHandling {
            val chatId = UUID.fromString(params.chatId)
            val result = chats.remove(chatId)
            // True only if a chat with this id existed.
            CompletableFuture.completedFuture(ChatDeleteResult(result != null))
        }

    override fun getAllChatIdsAndNames(): CompletableFuture<ChatIdsAndNamesResult> =
        withFailedFutureErrorHandling {
            CompletableFuture.completedFuture(ChatIdsAndNamesResult(toUuidStringChatNameMap(chats)))
        }

    override fun renameChat(params: ChatRenameParams): CompletableFuture<ChatRenameResult> =
        withFailedFutureErrorHandling {
            val chatId = UUID.fromString(params.chatId)
            // Chat is immutable, so renaming stores a copy. The copy is shallow, so the same
            // history list is kept.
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
            // Fails before any chat is created or any message is recorded.
            val chatClient = clients.chatClient.get()
                ?: return@withFailedFutureErrorHandling CompletableFuture.failedFuture(Exception("Unauthorized"))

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
            // The user message is recorded before streaming starts, so it stays in history even if
            // the request later fails.
            messageHistory.add(TasksChatUserMessage(params.message))

            // The reply streams from a cancellable coroutine keyed by requestId, so the future
            // below completes at once with only the ids. Text then arrives as chat/messageChunk
            // notifications tagged with requestIdAsString.
            coroutineManager.launchCancellable(requestId) {
                clients.jwtTokenProvider.runWithToken(this) {
                    var encounteredFunctionCall = false
                    var encounteredText = false
                    val resultMessage = StringBuilder()
                    val possibleFunction = mutableListOf<TaskStreamFunctionCall>()
                    // These names must match the branches in respondToFunctionCall.
                    val functions = listOf("get-file", "get-current-code", "get-object")

                    logger.withTimer(lazyMessage = { "Chat with functions" }) {
                        client.withStreamingErrorHandling(requestIdAsString, streamingMethod) {
                            // Each round sends the whole history. When the model asks for
                            // functions, their calls and results are appended and the model is
                            // asked again. The loop ends only on a round with no function call,
                            // and there is no cap on the number of rounds.
                            while (true) {
                                // Flags are per round, and the exit test below reads only this
                                // round's values.
                                encounteredText = false
                                encounteredFunctionCall = false
                                val model = CodeAIAssistantTask.default(
                                    CodeAIAssistantProduct("VSCode"),
                                    TasksChat.build { messages(messageHistory) },
                                    functions,
                                )

                                val content = StringBuilder()
                                // Reset each round, so all function-call chunks of one round are
                                // joined into a single name and content pair before being queued.
                                var fname = StringBuilder()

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
                                                // Only chunks that carry a name extend fname;
                                                // continuation chunks have an empty or null name and
                                                // only add content.
                                                if (!it.name.isNullOrEmpty()) fname.append(it.name)
                                                content.append(it.content)
                                            }

                                            is TaskStreamText -> {
                                                encounteredText = true
                                                val data = MessageChunkParams(requestIdAsString, it.content, false)
                                                // resultMessage is never reset between rounds, so
                                                // the stored assistant message holds the text from
                                                // every round, not just the last.
                                                resultMessage.append(it.content)
                                                // Text is forwarded at once with the done flag
                                                // unset.
                                                client.sendMessageChunk(streamingMethod, data)
                                            }
                                        }
                                    }

                                if (encounteredFunctionCall) {
                                    // push current function
                                    possibleFunction.add(TaskStreamFunctionCall(fname.toString(), content.toString()))
                                }

                                if (encounteredFunctionCall && encounteredText) {
                                    logger.warning({ "Got mixed response from LLM that includes both functions and text" })
                                }

                                // did we get any function
                                if (possibleFunction.isNotEmpty()) {
                                    // Chunks are merged into whole calls, each call is run, and
                                    // each call is stored followed by its response. This gives the
                                    // next round's request the call and result pairs in order.
                                    possibleFunction.asFlow().filterIsInstance<TaskStreamFunctionCall>()
                                        .collectFunctionCalls()
                                        .associateWith { function ->
                                            function.respondToFunctionCall()
                                        }
                                        .forEach { (fn, response) ->
                                            messageHistory.add(TasksChatFunctionCallMessage(fn.functionName, fn.content))
                                            messageHistory.add(
                                                TasksChatFunctionResponseMessage(
                                                    response.functionName,
                                                    response.result
                                                )
                                            )
                                        }
                                    // Cleared so the next round does not resend calls that were
                                    // already answered.
                                    possibleFunction.clear()
                                }

                                // We still might receive text from the LLM as well as function calls
                                // This can happen when the LLM explains the functions its calling
                                if (!encounteredFunctionCall) {
                                    val data = MessageChunkParams(requestIdAsString, "", true)
                                    client.sendMessageChunk(streamingMethod, data)
                                    return@withStreamingErrorHandling messageHistory.add(
                                        TasksChatAssistantMessage(resultMessage.toString())
                                    )
                                }
                            }
                        }
                    }
                }
            }

            CompletableFuture.completedFuture(StreamingResponseWithChatId(requestIdAsString, chatId.toString()))
        }

    // TODO: make this manual
    private suspend fun Flow<TaskStreamFunctionCall>.collectFunctionCalls():
            List<TasksChatFunctionCallMessage> {
        // collect function calls with name and content
        var name: String? = null
        var content = StringBuilder()
        val functions = mutableListOf<TasksChatFunctionCallMessage>()
        // A chunk with a name starts a new call, and chunks without one extend the current call.
        // For example, ("get-file", "{\"filename\":") followed by (null, "\"A.kt\"}") gives one
        // get-file call whose content is the joined JSON.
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
        // Flushes the last call, which no later named chunk would flush.
        addFunctionCall(functions, name, content)

        return functions
    }

    /**
     * Names are null for chats that were never renamed.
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
        // Content before the first named chunk has no name and is dropped, as is a named call with
        // empty content.
        if (name != null && content.isNotEmpty()) {
            functions.add(TasksChatFunctionCallMessage(name, content.toString()))
        }
    }

    // TODO: make this manual
    private fun TasksChatFunctionCallMessage.respondToFunctionCall(): TasksChatFunctionResponseMessage {
        logger.info { "Calling $this" }
        // An unknown function name throws, which ends the whole streaming request rather than
        // answering the model. The names here must match the list offered to the model in
        // sendMessage.
        val response = when (this.functionName) {
            "get-current-code" -> getCodeFromClient()
            "get-object" -> getObject(this.content)
            "get-file" -> getResolvedFileContents(this.content)
            else -> throw IllegalStateException("Unsupported function call: ${this.functionName}")
        }
        return TasksChatFunctionResponseMessage(this.functionName, response)
    }

    /**
     * Expects JSON with a "filename" field. The name may be partial and is resolved against known
     * documents. Blocks the calling thread while it runs.
     */
    private fun getResolvedFileContents(jsonFileName: String): String = runBlocking {
        data class Entity(
            val filename: String,
        )

        val fileName = Gson().fromJson(jsonFileName, Entity::class.java).filename

        // A missing file is reported to the model as text rather than thrown, so the chat loop
        // carries on.
        val foundFileName = LSPDocumentProvider.resolvePartialFileName(fileName)
        if (foundFileName == null) {
            logger.warning({ "File $fileName not found." })
            sendLLMFunctionResultNotification(
                client,
                LLMFunctionResultNotificationParams("get-file", listOf("Not found", fileName))
            )
            return@runBlocking "File $fileName not found."
        }

        sendLLMFunctionResultNotification(
            client,
            LLMFunctionResultNotificationParams("get-file", listOf("Found", "$foundFileName"))
        )
        LSPDocumentProvider.textByPath(Path.of(foundFileName))
    }

    /**
     * Expects JSON with "entityName" and "entityType" fields. Only opened files in a parseable
     * language with a collector are searched.
     */
    private fun getObject(jsonEntityName: String): String = runBlocking {
        data class Entity(
            val entityName: String,
            val entityType: String,
        )

        val entity = Gson().fromJson(jsonEntityName, Entity::class.java)

        // Opened files are searched in order. The first file that has a symbol with the exact name
        // wins, and within it the first such symbol wins.
        for (file in LSPDocumentProvider.openedFiles.map { path -> Path.of(path) }) {
            val language = JVMLanguageProvider.language(file) ?: continue

            if (!PARSEABLE_LANGUAGES.contains(language)) {
                continue
            }

            val collector = when (language) {
                Language.kotlin -> {
                    // Change to or initialize with desired symbol types
                    val symbolType = when (entity.entityType.uppercase()) {
                        "FUNCTION" -> setOf(KotlinSymbolCollector.SymbolType.FUNCTION)
                        "OBJECT" -> setOf(KotlinSymbolCollector.SymbolType.OBJECT)
                        "CLASS" -> setOf(KotlinSymbolCollector.SymbolType.CLASS)
                        // Entity type is another string from the AI
                        else -> emptySet()
                    }
                    KotlinSymbolCollector(JVMLanguageProvider, LSPDocumentProvider, symbols = symbolType)
                }

                Language.java -> {
                    // Change to or initialize with desired symbol types
                    val symbolType = when (entity.entityType.uppercase()) {
                        "FUNCTION" -> setOf(JavaSymbolCollector.SymbolType.METHOD)
                        "OBJECT" -> setOf(JavaSymbolCollector.SymbolType.CLASS)
                        "CLASS" -> setOf(JavaSymbolCollector.SymbolType.CLASS)
                        // Entity type is another string from the AI
                        else -> emptySet()
                    }
                    JavaSymbolCollector(JVMLanguageProvider, LSPDocumentProvider, symbols = symbolType)
                }

                Language.python -> {
                    // Change to or initialize with desired symbol types
                    val symbolType = when (entity.entityType.uppercase()) {
                        "FUNCTION" -> setOf(PythonSymbolCollector.SymbolType.FUNCTION)
                        "OBJECT" -> setOf(PythonSymbolCollector.SymbolType.CLASS)
                        "CLASS" -> setOf(PythonSymbolCollector.SymbolType.CLASS)
                        else -> emptySet()
                    }
                    PythonSymbolCollector(JVMLanguageProvider, LSPDocumentProvider, symbols = symbolType)
                }

                else -> {
                    // TODO: Find a way to add more collector types
                    continue
                }
            }

            // Collect all symbols from the file
            val symbols = collector.collectSymbols(file)
            val matches = symbols.filter { symbol -> symbol.name == entity.entityName }
            if (matches.isNotEmpty()) {
                val symbol = matches.first()
                val fileContent = LSPDocumentProvider.textByPath(file)

                // TODO: Find a more optimal way to get the entire requested object
                var currentOffset = symbol.offset
                var openBraces = 0
                var foundFirstBrace = false

                // Scans from the symbol start until the first '{' has been matched by its closing
                // '}'. For "fun f() { if (x) { } } val y" the result ends after the second '}'.
                // Every brace character is counted, including ones in strings or comments. A
                // symbol with no brace after it, such as a Python def, yields the rest of the
                // file.
                while (currentOffset < fileContent.length) {
                    when (fileContent[currentOffset]) {
                        '{' -> {
                            openBraces++
                            foundFirstBrace = true
                            // Track nesting of braces
                        }

                        '}' -> {
                            openBraces--
                            // Decrease nesting
                        }
                    }

                    // If we found the first brace and now all braces are closed
                    if (foundFirstBrace && openBraces == 0) {
                        // Include the closing brace in the result
                        currentOffset++
                        break
                    }

                    currentOffset++
                }

                val result = fileContent.substring(symbol.offset, currentOffset).trim()
                sendLLMFunctionResultNotification(
                    client,
                    LLMFunctionResultNotificationParams("get-object", listOf("Found", result))
                )
                return@runBlocking result
            }
        }

        logger.warning({ "${entity.entityType} ${entity.entityName} not found." })
        sendLLMFunctionResultNotification(
            client,
            LLMFunctionResultNotificationParams("get-object", listOf("Not found", entity.entityName, entity.entityType))
        )
        "Entity '${entity.entityName}' of type '${entity.entityType}' not found"
    }

    private fun getCodeFromClient(): String {
        // Waits at most 5 seconds. A timeout or failure becomes an error string that is returned
        // to the model and sent in the notification like real code.
        val codeFuture = server.clientService.getCurrentCode().orTimeout(5, TimeUnit.SECONDS)
            .exceptionally { throwable ->
                when (throwable) {
                    is TimeoutException -> {
                        logger.error({ "Timeout while getting current code from client" })
                        // TODO: Should we try looking into active documents to see what the code is?
                        "Error: Timeout while retrieving current code"
                    }

                    else -> {
                        logger.error({ "Error getting current code from client" })
                        "Error retrieving current code: " + throwable.message
                    }
                }
            }

        // Blocks the calling thread until the client answers or the timeout fires.
        val code = codeFuture.get()
        sendLLMFunctionResultNotification(
            client,
            LLMFunctionResultNotificationParams("get-current-code", listOf(code))
        )

        return code
    }

    private fun sendLLMFunctionResultNotification(
        client: LanguageClient,
        params: LLMFunctionResultNotificationParams
    ) {
        // Function results reach the client as progress notifications under the
        // chat/LLMFunctionNotification method. The first list item is "Found" or "Not found",
        // except for get-current-code.
        client.notifyProgress(WorkDoneProgressNotification(lLMFunctionNotificationMethod, params))
    }

    /**
     * The history list is shared by every copy of a Chat, and sendMessage appends to it directly.
     */
    private data class Chat(
        val chatName: String?,
        val history: MutableList<TasksChatMessage>
    )

    companion object {
        private val logger = LoggerFactory.create(CodeEngineChatService::class.qualifiedName!!)
    }
}
