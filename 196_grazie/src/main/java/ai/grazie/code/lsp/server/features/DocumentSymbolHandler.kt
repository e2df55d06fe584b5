/*
 * Document-symbol contract: each result element is either flat SymbolInformation or hierarchical
 * DocumentSymbol, delivered asynchronously.
 */
package ai.grazie.code.lsp.server.features

import org.eclipse.lsp4j.DocumentSymbol
import org.eclipse.lsp4j.DocumentSymbolParams
import org.eclipse.lsp4j.SymbolInformation
import org.eclipse.lsp4j.jsonrpc.messages.Either
import java.util.concurrent.CompletableFuture

interface DocumentSymbolHandler {
    fun documentSymbol(params: DocumentSymbolParams): CompletableFuture<List<Either<SymbolInformation, DocumentSymbol>>>
}
