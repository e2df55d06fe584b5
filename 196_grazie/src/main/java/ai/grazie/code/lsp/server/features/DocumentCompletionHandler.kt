/*
 * Completion contract: implementers answer asynchronously with either a bare list of items or a
 * CompletionList.
 */
package ai.grazie.code.lsp.server.features

import org.eclipse.lsp4j.CompletionItem
import org.eclipse.lsp4j.CompletionList
import org.eclipse.lsp4j.CompletionParams
import org.eclipse.lsp4j.jsonrpc.messages.Either
import java.util.concurrent.CompletableFuture

interface DocumentCompletionHandler {

    fun completion(params: CompletionParams): CompletableFuture<Either<List<CompletionItem>, CompletionList>>
}
