/*
 * Declares the handler for the JSON-RPC $/cancelRequest notification, which clients send without
 * awaiting a reply.
 */
package ai.grazie.code.lsp.server.features

import java.util.concurrent.CompletableFuture
import org.eclipse.lsp4j.jsonrpc.services.JsonNotification

interface CancellationHandler {
    @JsonNotification("\$/cancelRequest")
    fun cancelRequest(params: CancelParams): CompletableFuture<CancellationResult>
}
