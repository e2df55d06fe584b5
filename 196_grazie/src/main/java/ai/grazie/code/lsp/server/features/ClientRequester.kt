package ai.grazie.code.lsp.server.features

import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.future.await
import org.eclipse.lsp4j.jsonrpc.services.JsonRequest
import org.eclipse.lsp4j.jsonrpc.services.JsonSegment

/**
 * Requests sent from the server to the editor, under the method names "client/getCurrentCode" and
 * "client/executionResult".
 */
@JsonSegment(CLIENT_PREFIX)
interface ClientRequester {
    @JsonRequest(CLIENT_GET_CURRENT_CODE)
    fun getCurrentCode(): CompletableFuture<String>

    /**
     * Asks the client whether an agent may run a command; declared here, the answer's type is known to the server.
     */
    @JsonRequest(CLIENT_EXECUTION_RESULT)
    fun requestExecutionResult(params: CommandExecutionPermissionRequestParams): CompletableFuture<CommandExecutionPermissionRequestResult>

    suspend fun executionResult(params: CommandExecutionPermissionRequestParams): CommandExecutionPermissionRequestResult =
        requestExecutionResult(params).await()
}
