/*
 * Declares the JSON-RPC requests the server sends to the editor client; lsp4j joins segment and
 * method name, giving "client/getCurrentCode" and "client/getFile", each answered asynchronously
 * through a CompletableFuture.
 */
package ai.grazie.code.lsp.server.features

import org.eclipse.lsp4j.jsonrpc.services.JsonRequest
import org.eclipse.lsp4j.jsonrpc.services.JsonSegment
import java.util.concurrent.CompletableFuture

@JsonSegment(CLIENT_PREFIX)
interface ClientRequester {
    @JsonRequest(CLIENT_GET_CURRENT_CODE)
    fun getCurrentCode(params: CurrentCodeRequestParams): CompletableFuture<CurrentCodeRequestResult>

    @JsonRequest(CLIENT_GET_FILE)
    fun getFile(params: FileRequestParams): CompletableFuture<FileRequestResult>
}

/**
 * Renaming these constants changes the wire method names.
 */
const val CLIENT_PREFIX = "client"

const val CLIENT_GET_CURRENT_CODE = "getCurrentCode"
const val CLIENT_GET_FILE = "getFile"
