/*
 * Sends server-to-client JSON-RPC requests through an lsp4j Endpoint and adapts the untyped
 * results to typed futures. connect must run before either request method, because the endpoint is
 * a lateinit field and reading it earlier throws UninitializedPropertyAccessException.
 */
package ai.grazie.code.lsp.server.services

import ai.grazie.code.lsp.server.features.CLIENT_EXECUTION_RESULT
import ai.grazie.code.lsp.server.features.CLIENT_PREFIX
import ai.grazie.code.lsp.server.features.ClientRequester
import ai.grazie.code.lsp.server.features.CommandExecutionPermissionRequestParams
import ai.grazie.code.lsp.server.features.CommandExecutionPermissionRequestResult
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletableFuture.completedFuture
import org.eclipse.lsp4j.jsonrpc.Endpoint

/**
 * Implementation of [ClientRequester] for CodeEngine.
 */
class CodeEngineClientService : ClientRequester {
    private lateinit var clientEndpoint: Endpoint

    fun connect(clientEndpoint: Endpoint) {
        this.clientEndpoint = clientEndpoint
    }

    override fun getCurrentCode(): CompletableFuture<String> {
        // The endpoint returns an untyped future; fall back to an error message if it is not a CompletableFuture
        return clientEndpoint.request("client/getCurrentCode", null)
            // The cast checks only that the result is a CompletableFuture; the element type is
            // erased, so a wrong payload type surfaces only when a caller reads the value.
            as? CompletableFuture<String>
            ?: completedFuture("Error: Unable to retrieve code from client")
    }

    override fun requestExecutionResult(params: CommandExecutionPermissionRequestParams): CompletableFuture<CommandExecutionPermissionRequestResult> =
        clientEndpoint.request("$CLIENT_PREFIX/$CLIENT_EXECUTION_RESULT", params)
            /**
             * Unlike getCurrentCode, a result that is not a future becomes a failed future, so
             * callers see an exception instead of a placeholder value.
             */
            as? CompletableFuture<CommandExecutionPermissionRequestResult>
            ?: CompletableFuture.failedFuture(Exception("The client gave no answer to the command permission request"))
}
