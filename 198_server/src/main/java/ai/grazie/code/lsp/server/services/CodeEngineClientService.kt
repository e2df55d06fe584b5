/*
 * Forwards requests for the current code, a file or an object to the connected client as the
 * JSON-RPC requests client/getCurrentCode, client/getFile and client/getObject. connect must run
 * before any request method, since each one reads the lateinit endpoint. Each method returns the
 * endpoint's future cast to the expected result type, or a failed future when the cast does not
 * apply.
 */
package ai.grazie.code.lsp.server.services

import ai.grazie.code.lsp.server.features.ClientRequester
import ai.grazie.code.lsp.server.features.CurrentCodeRequestParams
import ai.grazie.code.lsp.server.features.CurrentCodeRequestResult
import ai.grazie.code.lsp.server.features.FileRequestParams
import ai.grazie.code.lsp.server.features.FileRequestResult
import ai.grazie.code.lsp.server.features.ObjectRequestParams
import ai.grazie.code.lsp.server.features.ObjectRequestResult
import org.eclipse.lsp4j.jsonrpc.Endpoint
import java.util.concurrent.CompletableFuture

class CodeEngineClientService : ClientRequester {
    /**
     * Set only by connect; reading it earlier throws UninitializedPropertyAccessException, so
     * every request method depends on connect having run first.
     */
    private lateinit var clientEndpoint: Endpoint

    fun connect(clientEndpoint: Endpoint) {
        this.clientEndpoint = clientEndpoint
    }

    override fun getCurrentCode(params: CurrentCodeRequestParams): CompletableFuture<CurrentCodeRequestResult> =
        clientEndpoint.request(
            "client/getCurrentCode",
            params
        ).let {
            // Because generic type arguments are erased, the safe cast only checks that the value
            // is a CompletableFuture. A null or non-future value becomes a failed future instead
            // of throwing ClassCastException.
            it as? CompletableFuture<CurrentCodeRequestResult>
                ?: CompletableFuture.failedFuture(Exception("client/getCurrentCode request failed or returned unexpected result format"))
        }

    override fun getFile(params: FileRequestParams): CompletableFuture<FileRequestResult> = clientEndpoint.request(
        "client/getFile",
        params
    ).let {
        it as? CompletableFuture<FileRequestResult>
            ?: CompletableFuture.failedFuture(Exception("client/getFile request failed or returned unexpected result format"))
    }

    override fun getObject(params: ObjectRequestParams): CompletableFuture<ObjectRequestResult> =
        clientEndpoint.request(
            "client/getObject",
            params
        ).let {
            it as? CompletableFuture<ObjectRequestResult>
                ?: CompletableFuture.failedFuture(Exception("client/getObject request failed or returned unexpected result format"))
        }
}
