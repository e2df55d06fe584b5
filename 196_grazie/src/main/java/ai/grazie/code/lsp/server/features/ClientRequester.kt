package ai.grazie.code.lsp.server.features

import java.util.concurrent.CompletableFuture
import org.eclipse.lsp4j.jsonrpc.services.JsonRequest
import org.eclipse.lsp4j.jsonrpc.services.JsonSegment

/**
 * Requests sent from the server to the editor, under the method name "client/getCurrentCode".
 */
@JsonSegment(CLIENT_PREFIX)
interface ClientRequester {
    @JsonRequest(CLIENT_GET_CURRENT_CODE)
    fun getCurrentCode(): CompletableFuture<String>

    /**
     * Asks the client, under "client/executionResult", whether an agent may run a command.
     */
    suspend fun executionResult(params: CommandExecutionPermissionRequestParams): CommandExecutionPermissionRequestResult
}
