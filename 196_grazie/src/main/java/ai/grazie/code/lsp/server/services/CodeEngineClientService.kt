package ai.grazie.code.lsp.server.services

import ai.grazie.code.lsp.server.features.ClientRequester
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletableFuture.completedFuture
import org.eclipse.lsp4j.jsonrpc.Endpoint

/**
 * Implementation of [ClientRequester] for CodeEngine.
 */
class CodeEngineClientService : ClientRequester {
    /**
     * connect must run before getCurrentCode, or reading this lateinit property throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var clientEndpoint: Endpoint

    fun connect(clientEndpoint: Endpoint) {
        this.clientEndpoint = clientEndpoint
    }

    override fun getCurrentCode(): CompletableFuture<String> {
        // The endpoint returns an untyped future; fall back to an error message if it is not a CompletableFuture
        return clientEndpoint.request("client/getCurrentCode", null)
            // The cast checks only that this is a CompletableFuture, not that its value is a
            // String.
            as? CompletableFuture<String>
            ?: completedFuture("Error: Unable to retrieve code from client")
    }
}
