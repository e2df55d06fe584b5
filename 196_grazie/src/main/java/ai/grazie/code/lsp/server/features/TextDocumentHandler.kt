/*
 * Declares a custom JSON-RPC request asking whether a position is completable, plus two helpers:
 * an indentation check deciding whether multiline completion fits at a caret offset, and a
 * dispatcher parsing Java, Python or Kotlin text into a syntax tree.
 */
package ai.grazie.code.lsp.server.features

import ai.grazie.code.features.java.JavaPsiParser
import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageSet
import fleet.com.jetbrains.lang.parsing.builder.parse2
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.python.PythonPsiParser
import fleet.org.jetbrains.kotlin.KotlinPsiParser
import org.eclipse.lsp4j.jsonrpc.services.JsonRequest
import org.eclipse.lsp4j.jsonrpc.services.JsonSegment
import java.util.concurrent.CompletableFuture

/**
 * lsp4j joins the segment prefix and the request name with a slash, giving the wire method
 * textDocument/isAtCompletablePosition.
 */
const val TEXT_DOCUMENT_PREFIX = "textDocument"
const val TEXT_DOCUMENT_IS_AT_COMPLETABLE_POSITION = "isAtCompletablePosition"

/**
 * The code engine's own text document requests, beside the standard ones of the LSP text document service.
 */
@JsonSegment(TEXT_DOCUMENT_PREFIX)
interface TextDocumentHandler {
    @JsonRequest(TEXT_DOCUMENT_IS_AT_COMPLETABLE_POSITION)
    fun isAtCompletablePosition(params: IsAtCompletablePositionParams): CompletableFuture<Boolean>
}

val PARSEABLE_LANGUAGES = LanguageSet.of(
    Language.Python,
    Language.Kotlin,
    Language.Java
)

fun isSuitableForMultiline(fileContents: CharSequence, offset: Int): Boolean {
    // Walks back from offset-1 while characters are neither CR nor LF; the last index reached is
    // the line start, or null when offset is 0 or follows a line break.
    val lineStart = (0 ..< offset).reversed().takeWhile { fileContents[it] !in "\r\n" }.lastOrNull()
    val lineUntilCaret = (lineStart?.let { fileContents.subSequence(it, offset).toString() } ?: "")
    val restOfFile = fileContents.subSequence(offset, fileContents.length).toString()

    // if there is any text on the same line, don't do multiline
    val restOfCurrentLine = restOfFile.lineSequence().firstOrNull()
    if (restOfCurrentLine?.isNotBlank() == true) {
        return false
    }

    // A space counts 1 and a tab counts 4, so a tab followed by two spaces gives indent 6.
    val tabSize = 4
    fun String.lineIndentSize(): Int =
        takeWhile { c -> c in listOf(' ', '\t') }.sumOf { c ->
            if (c == ' ') 1 else tabSize
        }

    val currentLineIndentSize = lineUntilCaret.lineIndentSize()
    val nextLineIndentSize = restOfFile.lineSequence().firstOrNull { it.isNotBlank() }?.lineIndentSize()
    // Multiline is allowed only when the caret line is indented deeper than the next non-blank
    // line, or no such line exists: caret indent 8 with next line at 4 gives true, at 8 gives
    // false.
    if (nextLineIndentSize != null && currentLineIndentSize <= nextLineIndentSize) {
        return false
    }
    return true
}

/**
 * Each call builds a fresh parser; languages other than these three throw IllegalStateException.
 */
fun parseIntoAst(text: String, language: Language): SyntaxNode = when (language) {
    Language.Java -> parse2(
        JavaPsiParser(),
        text
    )
    Language.Python -> parse2(
        PythonPsiParser(),
        text
    )
    Language.Kotlin -> parse2(
        KotlinPsiParser(),
        text
    )
    else -> throw IllegalStateException("Unsupported for parsing language: $language")
}
