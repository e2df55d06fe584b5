/*
 * Handles the LSP $/cancelRequest notification, which gets no reply.
 */
package ai.grazie.code.lsp.server.features

import org.eclipse.lsp4j.jsonrpc.services.JsonNotification

interface CancellationHandler {
  @JsonNotification("\$/cancelRequest")
  fun cancelRequest(params: CancelParams)
}
