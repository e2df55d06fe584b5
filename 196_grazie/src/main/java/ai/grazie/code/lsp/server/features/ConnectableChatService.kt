package ai.grazie.code.lsp.server.features

import ai.grazie.code.lsp.server.server.LanguageServer
import org.eclipse.lsp4j.jsonrpc.services.JsonRequest
import org.eclipse.lsp4j.jsonrpc.services.JsonSegment
import org.eclipse.lsp4j.services.LanguageClient
import java.util.concurrent.CompletableFuture

const val CHAT_DUPLICATE = "duplicate"

/**
 * The chat requests, "chat/duplicate" among them, of a service that the server joins to its client.
 */
@JsonSegment(CHAT_PREFIX)
interface ConnectableChatService : ChatHandler {
    fun connect(client: LanguageClient, server: LanguageServer?)

    @JsonRequest(CHAT_DUPLICATE)
    fun duplicateChat(params: ChatDuplicateParams): CompletableFuture<ChatDuplicateResult>
}
