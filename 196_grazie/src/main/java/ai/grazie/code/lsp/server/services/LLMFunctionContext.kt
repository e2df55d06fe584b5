package ai.grazie.code.lsp.server.services

import ai.grazie.code.features.java.resolve.JavaSymbolCollector
import ai.grazie.code.features.kotlin.resolve.KotlinSymbolCollector
import ai.grazie.code.features.python.resolve.PythonSymbolCollector
import ai.grazie.code.files.jvm.JVMLanguageProvider
import ai.grazie.code.files.model.Language
import ai.grazie.code.lsp.server.features.CHAT_PREFIX
import ai.grazie.code.lsp.server.features.ClientRequester
import ai.grazie.code.lsp.server.features.LLM_FUNCTION_NOTIFICATION
import ai.grazie.code.lsp.server.features.LLMFunctionResultNotificationParams
import ai.grazie.code.lsp.server.features.LSPDocumentProvider
import ai.grazie.code.lsp.server.features.PARSEABLE_LANGUAGES
import ai.grazie.code.lsp.server.features.WorkDoneProgressNotification
import ai.grazie.code.lsp.server.features.textByPath
import ai.grazie.model.task.library.v2.chat.TasksChatFunctionCallMessage
import ai.grazie.model.task.library.v2.chat.TasksChatFunctionResponseMessage

import com.google.gson.Gson

import java.nio.file.Path
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

import kotlinx.coroutines.runBlocking

import org.eclipse.lsp4j.services.LanguageClient

/**
 * What the chat's LLM functions reach: the client, its requests, and the id of the stream that asked.
 */
data class LLMFunctionContext(
    val client: LanguageClient,
    val clientService: ClientRequester,
    val uuid: String,
)

private val logger = CodeEngineChatService.logger

// TODO: make this manual
fun respondToFunctionCall(context: LLMFunctionContext, functionCall: TasksChatFunctionCallMessage): TasksChatFunctionResponseMessage = with(context) {
    logger.info { "Calling $functionCall" }
    // An unknown function name throws, which ends the whole streaming request rather than
    // answering the model. The names here must match the list offered to the model in
    // sendMessage.
    val response = when (functionCall.functionName) {
        GET_CURRENT_CODE_LLM_FUNCTION_NAME -> getCodeFromClient()
        GET_OBJECT_LLM_FUNCTION_NAME -> getObject(functionCall.content)
        GET_FILE_LLM_FUNCTION_NAME -> getResolvedFileContents(functionCall.content)
        else -> throw IllegalStateException("Unsupported function call: ${functionCall.functionName}")
    }
    TasksChatFunctionResponseMessage(functionCall.functionName, response)
}

/**
 * Expects JSON with a "filename" field. The name may be partial and is resolved against known
 * documents. Blocks the calling thread while it runs.
 */
private fun LLMFunctionContext.getResolvedFileContents(jsonFileName: String): String = runBlocking {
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
            LLMFunctionResultNotificationParams(GET_FILE_LLM_FUNCTION_NAME, listOf("Not found", fileName))
        )
        return@runBlocking "File $fileName not found."
    }

    sendLLMFunctionResultNotification(
        client,
        LLMFunctionResultNotificationParams(GET_FILE_LLM_FUNCTION_NAME, listOf("Found", "$foundFileName"))
    )
    LSPDocumentProvider.textByPath(Path.of(foundFileName))
}

/**
 * Expects JSON with "entityName" and "entityType" fields. Only opened files in a parseable
 * language with a collector are searched.
 */
private fun LLMFunctionContext.getObject(jsonEntityName: String): String = runBlocking {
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
            // Python blocks end where the indentation returns to the level of the definition
            var currentOffset = if (language == Language.python) pythonBlockEnd(fileContent, symbol.offset) else symbol.offset
            var openBraces = 0
            var foundFirstBrace = false

            // Scans from the symbol start until the first '{' has been matched by its closing
            // '}'. For "fun f() { if (x) { } } val y" the result ends after the second '}'.
            // Every brace character is counted, including ones in strings or comments. A
            // symbol with no brace after it yields the rest of the file.
            while (language != Language.python && currentOffset < fileContent.length) {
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
                LLMFunctionResultNotificationParams(GET_OBJECT_LLM_FUNCTION_NAME, listOf("Found", result))
            )
            return@runBlocking result
        }
    }

    logger.warning({ "${entity.entityType} ${entity.entityName} not found." })
    sendLLMFunctionResultNotification(
        client,
        LLMFunctionResultNotificationParams(GET_OBJECT_LLM_FUNCTION_NAME, listOf("Not found", entity.entityName, entity.entityType))
    )
    "Entity '${entity.entityName}' of type '${entity.entityType}' not found"
}

/** The end of the Python block that the definition at [startOffset] opens: where the indentation returns to its level. */
internal fun pythonBlockEnd(text: CharSequence, startOffset: Int): Int {
    val lineStart = text.lastIndexOf('\n', startOffset - 1) + 1
    var indentEnd = lineStart
    while (indentEnd < text.length && (text[indentEnd] == ' ' || text[indentEnd] == '\t')) indentEnd++
    val indent = indentEnd - lineStart
    var pos = startOffset
    var depth = 0
    while (pos < text.length) {
        val c = text[pos]
        if (c == '(' || c == '[' || c == '{') depth++
        else if (c == ')' || c == ']' || c == '}') depth--
        else if (c == ':' && depth == 0) break
        pos++
    }
    var end = text.indexOf('\n', pos).let { if (it < 0) text.length else it }
    var next = end + 1
    while (next < text.length) {
        val lineEnd = text.indexOf('\n', next).let { if (it < 0) text.length else it }
        val line = text.subSequence(next, lineEnd)
        val content = line.trimStart()
        if (content.isNotEmpty() && !content.startsWith("#")) {
            if (line.length - content.length <= indent) break
            end = lineEnd
        }
        next = lineEnd + 1
    }
    return end
}

private fun LLMFunctionContext.getCodeFromClient(): String {
    // Waits at most 5 seconds. A timeout or failure becomes an error string that is returned
    // to the model and sent in the notification like real code.
    val codeFuture = clientService.getCurrentCode().orTimeout(5, TimeUnit.SECONDS)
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
        LLMFunctionResultNotificationParams(GET_CURRENT_CODE_LLM_FUNCTION_NAME, listOf(code))
    )

    return code
}

private fun sendLLMFunctionResultNotification(
    client: LanguageClient,
    params: LLMFunctionResultNotificationParams
) {
    // Function results reach the client as progress notifications under the
    // chat/LLMFunctionNotification method. The first list item is "Found" or "Not found",
    // except for get_current_code.
    client.notifyProgress(WorkDoneProgressNotification("$CHAT_PREFIX/$LLM_FUNCTION_NOTIFICATION", params))
}
