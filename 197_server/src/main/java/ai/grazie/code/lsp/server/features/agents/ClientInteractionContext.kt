package ai.grazie.code.lsp.server.features.agents

import ai.grazie.code.lsp.server.features.ClientRequester
import java.util.UUID

/**
 * How an agent run of the chat [chatId] asks the client: through [clientRequester], for every command whose
 * program is not in [whiteListedCommands].
 */
class ClientInteractionContext(
    val clientRequester: ClientRequester,
    val chatId: UUID,
    val whiteListedCommands: MutableSet<String> = mutableSetOf(),
)
