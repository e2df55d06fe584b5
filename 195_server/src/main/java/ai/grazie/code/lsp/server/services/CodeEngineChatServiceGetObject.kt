/*
 * Looks up a named class, object or function in the documents the LSP document provider has open
 * and returns its source text. getObject parses a JSON argument into Entity, reports the search
 * start to the client, and then walks the open files in order. Each file in a parseable language
 * gets a Kotlin, Java or Python symbol collector limited to the requested kind. The first symbol
 * whose name matches ends the search, and its snippet is cut from the file text. Every outcome
 * sends a "get_object" notification tagged with the uuid, and the same text is returned to the
 * caller.
 */
package ai.grazie.code.lsp.server.services

import ai.grazie.code.features.common.resolve.CommonSymbolCollector
import ai.grazie.code.features.java.resolve.JavaSymbolCollector
import ai.grazie.code.features.kotlin.resolve.KotlinSymbolCollector
import ai.grazie.code.features.python.resolve.PythonSymbolCollector
import ai.grazie.code.files.jvm.JVMLanguageProvider
import ai.grazie.code.files.model.Language
import ai.grazie.code.lsp.server.features.LLMFunctionResultNotificationParams
import ai.grazie.code.lsp.server.features.LSPDocumentProvider
import ai.grazie.code.lsp.server.features.PARSEABLE_LANGUAGES
import ai.grazie.code.lsp.server.features.textByPath
import com.google.gson.Gson
import java.nio.file.Path

/**
 * Gson fills this by field name, so the JSON keys must be exactly entityName and entityType.
 */
private data class Entity(val entityName: String, val entityType: String)

/**
 * The result is the first match in open-file order, or a not-found message; it never throws for an
 * unmatched name.
 */
suspend fun CodeEngineChatService.getObject(jsonEntityName: String, uuid: String): String {
    val entity = Gson().fromJson(jsonEntityName, Entity::class.java)
    sendLLMFunctionResultNotification(client, LLMFunctionResultNotificationParams(
        "get_object",
        uuid,
        listOf(
            "Search started",
            entity.entityName,
            entity.entityType
        )
    ))

    /**
     * The order of this list decides which file wins when several files define the same name.
     */
    val openedFiles = LSPDocumentProvider.openedFiles.map { Path.of(it) }

    for (file in openedFiles) {
        val language = JVMLanguageProvider.language(file)
        // Files in languages the server cannot parse are skipped without being reported.
        if (language !in PARSEABLE_LANGUAGES) continue

        // Uppercasing makes the kind case-insensitive, so "function" and "Function" both match;
        // any other kind maps to an empty set in every branch below.
        val entityType = entity.entityType.uppercase()
        val collector: CommonSymbolCollector = when {
            language == Language.kotlin -> {
                // Kotlin keeps OBJECT and CLASS apart, while the Java and Python branches map both
                // kinds to CLASS.
                val symbolType = when (entityType) {
                    "FUNCTION" -> setOf(KotlinSymbolCollector.SymbolType.FUNCTION)
                    "OBJECT" -> setOf(KotlinSymbolCollector.SymbolType.OBJECT)
                    "CLASS" -> setOf(KotlinSymbolCollector.SymbolType.CLASS)
                    else -> emptySet()
                }
                KotlinSymbolCollector(JVMLanguageProvider, LSPDocumentProvider, syntaxNodeProvider, symbolType)
            }
            language == Language.java -> {
                // Java has no separate function kind, so FUNCTION maps to METHOD.
                val symbolType = when (entityType) {
                    "FUNCTION" -> setOf(JavaSymbolCollector.SymbolType.METHOD)
                    "OBJECT" -> setOf(JavaSymbolCollector.SymbolType.CLASS)
                    "CLASS" -> setOf(JavaSymbolCollector.SymbolType.CLASS)
                    else -> emptySet()
                }
                JavaSymbolCollector(JVMLanguageProvider, LSPDocumentProvider, syntaxNodeProvider, symbolType)
            }
            language == Language.python -> {
                val symbolType = when (entityType) {
                    "FUNCTION" -> setOf(PythonSymbolCollector.SymbolType.FUNCTION)
                    "OBJECT" -> setOf(PythonSymbolCollector.SymbolType.CLASS)
                    "CLASS" -> setOf(PythonSymbolCollector.SymbolType.CLASS)
                    else -> emptySet()
                }
                PythonSymbolCollector(JVMLanguageProvider, LSPDocumentProvider, syntaxNodeProvider, symbolType)
            }
            else -> continue
        }

        // The name must match exactly and is case-sensitive.
        val symbols = collector.collectSymbols(file).filter { it.name == entity.entityName }

        if (symbols.isNotEmpty()) {
            // Only the first hit is used, so later overloads or duplicates in the same file are
            // ignored.
            val symbol = symbols.first()
            val fileContent = textByPath(LSPDocumentProvider, file)
            val startOffset = symbol.offset

            // Extend the snippet up to the end of the first balanced brace block; Python blocks
            // end where the indentation returns to the level of the definition
            var endOffset = if (language == Language.python) pythonBlockEnd(fileContent, startOffset) else startOffset
            // For example, in "fun f() { if (x) { } }" the count goes 1, 2, 1, 0, and the scan
            // stops on the last brace; if no brace ever appears, the snippet runs to the end of
            // the file.
            var braceCount = 0
            var foundFirstBrace = false

            // For Python the loop is skipped, because endOffset already holds the block end.
            while (language != Language.python && endOffset < fileContent.length) {
                if (fileContent[endOffset] == '{') {
                    foundFirstBrace = true
                    braceCount++
                } else if (fileContent[endOffset] == '}') {
                    braceCount--
                }

                if (foundFirstBrace && braceCount == 0) {
                    // The increment keeps the closing brace, since substring excludes its end
                    // index.
                    endOffset++
                    break
                }

                endOffset++
            }

            val result = fileContent.substring(startOffset, endOffset).trim()
            sendLLMFunctionResultNotification(client, LLMFunctionResultNotificationParams(
                "get_object",
                uuid,
                listOf(
                "Found",
                result
                )
            ))
            // Returning here stops the search at the first file with a match.
            return result
        }
    }

    /**
     * This is reached only when no open file produced a matching symbol.
     */
    CodeEngineChatService.logger.warning { "Entity '${entity.entityName}' of type '${entity.entityType}' not found" }
    sendLLMFunctionResultNotification(client, LLMFunctionResultNotificationParams(
        "get_object",
        uuid,
        listOf(
            "Not found",
            entity.entityName,
            entity.entityType
        )
    ))
    return "Entity '${entity.entityName}' of type '${entity.entityType}' not found"
}
