package ai.grazie.code.lsp.server.features

import ai.grazie.text.TextRange
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.Range

data class CodeExplainParams(val uri: String, val selectedRange: Range)

data class CodeFindErrorsParams(val uri: String, val selectedRange: Range)

data class CodeGenerateParams(val uri: String, val instructions: String, val insertionPoint: Position)

/**
 * [language] is the name of the language to convert the [snippet] to.
 */
data class CodeConvertSnippetParams(val snippet: String, val language: String)

/**
 * [uuid] tags the streamed documentation text; [rangeToInsertDoc] is where the client puts it.
 */
data class CodeDocumentResponse(val uuid: String, val rangeToInsertDoc: Range)

/**
 * The document text and the selection, as offsets into it, that a documentation target is looked for in.
 */
data class DocumentationParams(val documentText: CharSequence, val selectedRange: TextRange)
