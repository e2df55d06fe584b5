/*
 * Answers document-symbol requests for Python files with a fixed result that ignores the request:
 * one class-kind symbol whose range and selection range both cover columns 0 to 10 of the first
 * line.
 */
package ai.grazie.code.lsp.server.languages.python

import ai.grazie.code.lsp.server.features.DocumentSymbolHandler

import java.util.concurrent.CompletableFuture

import org.eclipse.lsp4j.DocumentSymbol
import org.eclipse.lsp4j.DocumentSymbolParams
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.SymbolInformation
import org.eclipse.lsp4j.SymbolKind
import org.eclipse.lsp4j.jsonrpc.messages.Either

class PythonDocumentSymbolHandler : DocumentSymbolHandler {
    override fun documentSymbol(params: DocumentSymbolParams): CompletableFuture<List<Either<SymbolInformation, DocumentSymbol>>> {
        val documentSymbols = ArrayList<DocumentSymbol>()
        documentSymbols.add(
            DocumentSymbol(
                "MockSymbol-python",
                SymbolKind.Class,
                Range(Position(0, 0), Position(0, 10)),
                Range(Position(0, 0), Position(0, 10))
            )
        )
        // Each symbol is wrapped as the right-hand DocumentSymbol side of the LSP Either reply,
        // and the returned future is already complete.
        return CompletableFuture.completedFuture(documentSymbols.map { Either.forRight<SymbolInformation, DocumentSymbol>(it) })
    }
}
