/*
 * Carries a text document identifier and a cursor position in it, both as lsp4j types.
 */
package ai.grazie.code.lsp.server.features

import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.TextDocumentIdentifier

data class IsAtCompletablePositionParams(val textDocument: TextDocumentIdentifier, val position: Position)
