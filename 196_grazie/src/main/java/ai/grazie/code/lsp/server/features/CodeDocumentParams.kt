/*
 * Parameters naming a document by URI string, an lsp4j Range selected in it, and objectName.
 */
package ai.grazie.code.lsp.server.features

import org.eclipse.lsp4j.Range

data class CodeDocumentParams(
    val uri: String,
    val selectedRange: Range,
    val objectName: String
)
