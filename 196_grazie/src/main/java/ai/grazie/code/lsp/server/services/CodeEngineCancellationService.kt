/*
 * Routes a client's cancel request to the coroutine manager. Only methods listed in
 * STREAMING_RESPONSE_METHODS are accepted, and for those the request id is parsed as a UUID and
 * passed to cancel.
 */
package ai.grazie.code.lsp.server.services

import ai.grazie.code.lsp.server.features.CancelParams
import ai.grazie.code.lsp.server.features.CancellableCoroutineManager
import ai.grazie.code.lsp.server.features.CancellationHandler
import ai.grazie.code.lsp.server.features.STREAMING_RESPONSE_METHODS
import java.util.UUID

/**
 * Implementation of [CancellationHandler] for CodeEngine.
 */
open class CodeEngineCancellationService(private val coroutineManager: CancellableCoroutineManager) : CancellationHandler {
    override fun cancelRequest(params: CancelParams) {
        when (params.method) {
            in STREAMING_RESPONSE_METHODS -> {
                // UUID.fromString throws IllegalArgumentException on a malformed id, so a bad id
                // fails the same way as an unsupported method.
                val requestUUID = UUID.fromString(params.params.uuid)
                coroutineManager.cancel(requestUUID)
            }
            else ->
                throw IllegalArgumentException("Unsupported cancellation method ${params.method}")
        }
    }
}
