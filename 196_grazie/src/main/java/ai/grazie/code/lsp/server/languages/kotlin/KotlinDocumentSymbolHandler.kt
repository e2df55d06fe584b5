/*
 * Answers Kotlin document-symbol requests with one fixed symbol, so every file yields the same
 * outline entry.
 */
package ai.grazie.code.lsp.server.languages.kotlin

import ai.grazie.code.lsp.server.features.DocumentSymbolHandler

import java.util.concurrent.CompletableFuture

import org.eclipse.lsp4j.DocumentSymbol
import org.eclipse.lsp4j.DocumentSymbolParams
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.SymbolInformation
import org.eclipse.lsp4j.SymbolKind
import org.eclipse.lsp4j.jsonrpc.messages.Either

class KotlinDocumentSymbolHandler : DocumentSymbolHandler {

    override fun documentSymbol(params: DocumentSymbolParams): CompletableFuture<List<Either<SymbolInformation, DocumentSymbol>>> {
        // Returns a single placeholder symbol regardless of the document

        val mockSymbol =
            DocumentSymbol(
                "MockSymbol-kotlin",
                SymbolKind.Class,
                Range(Position(0, 0), Position(0, 10)),
                Range(Position(0, 0), Position(0, 10))
            )

        val documentSymbols: MutableList<DocumentSymbol> = ArrayList()
        documentSymbols.add(mockSymbol)

        // Each symbol is wrapped as the right side of Either, the hierarchical DocumentSymbol
        // form. The future is returned already completed.
        val result = documentSymbols.mapTo(ArrayList()) { Either.forRight<SymbolInformation, DocumentSymbol>(it) }
        return CompletableFuture.completedFuture(result)
    }
}
