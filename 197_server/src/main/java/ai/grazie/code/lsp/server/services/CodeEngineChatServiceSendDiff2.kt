/*
 * Converts a session diff into request parameters tagged with the agent id, logs them, and hands
 * them to the client requester, returning its future as is.
 */
package ai.grazie.code.lsp.server.services

import ai.grazie.code.lsp.server.features.ClientRequester
import ai.grazie.code.lsp.server.features.SendDiffRequestResult
import ai.grazie.code.lsp.server.features.agents.execution.SessionDiffContext
import ai.grazie.code.lsp.server.features.toSendDiffRequestParams
import java.util.UUID
import java.util.concurrent.CompletableFuture

private suspend fun sendDiffToClient(
    diffContext: SessionDiffContext,
    agentId: UUID,
    clientRequester: ClientRequester,
): CompletableFuture<SendDiffRequestResult> {
    val sendDiffParams = diffContext.toSendDiffRequestParams(agentId)

    CodeEngineChatService.logger.info { "Sending diff. $sendDiffParams" }

    // The future is returned without waiting, so this suspend call does not itself deliver the
    // client's result; callers must join or chain the future.
    return clientRequester.sendDiffSessionResult(sendDiffParams)
}
