package ai.grazie.code.lsp.server.languages.csharp

import ai.grazie.code.lsp.server.features.DocumentSymbolHandler
import org.eclipse.lsp4j.DocumentSymbol
import org.eclipse.lsp4j.DocumentSymbolParams
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.SymbolInformation
import org.eclipse.lsp4j.SymbolKind
import org.eclipse.lsp4j.jsonrpc.messages.Either
import java.util.concurrent.CompletableFuture

class CSharpDocumentSymbolHandler: DocumentSymbolHandler {

    /**
     * The symbol is wrapped as the right side of Either, the hierarchical DocumentSymbol form,
     * inside an already completed future.
     */
    override fun documentSymbol(params: DocumentSymbolParams): CompletableFuture<List<Either<SymbolInformation, DocumentSymbol>>> =
        mutableListOf(
            DocumentSymbol(
                "MockSymbol-csharp",
                SymbolKind.Class,
                Range(Position(0, 0), Position(0, 10)),
                Range(Position(0, 0), Position(0, 10))
            )
        )
        .map { Either.forRight<SymbolInformation, DocumentSymbol>(it) }
        .let { CompletableFuture.completedFuture(it) }
}
