/*
 * Declares three lsp4j JSON-RPC requests. The segment prefix and each method name join into names
 * such as "client/getFile", and each call returns a future that completes when the reply arrives.
 */
package ai.grazie.code.lsp.server.features

import java.util.concurrent.CompletableFuture

import org.eclipse.lsp4j.jsonrpc.services.JsonRequest
import org.eclipse.lsp4j.jsonrpc.services.JsonSegment

/**
 * CLIENT_PREFIX is "client", so every request name below starts with "client/".
 */
@JsonSegment(value = CLIENT_PREFIX)
interface ClientRequester {

    @JsonRequest(CLIENT_GET_CURRENT_CODE)
    fun getCurrentCode(params: CurrentCodeRequestParams): CompletableFuture<CurrentCodeRequestResult>

    @JsonRequest(CLIENT_GET_FILE)
    fun getFile(params: FileRequestParams): CompletableFuture<FileRequestResult>

    @JsonRequest(CLIENT_GET_OBJECT)
    fun getObject(params: ObjectRequestParams): CompletableFuture<ObjectRequestResult>
}
