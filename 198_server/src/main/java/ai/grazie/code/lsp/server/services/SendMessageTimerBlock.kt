/*
 * Runs NewChatTimerBody inside the logger's withTimer under NewChatTimerLabel, but only when
 * newChatFlag is true.
 */
package ai.grazie.code.lsp.server.services

import java.util.UUID

private class SendMessageTimerBlock(
    private val newChatFlag: Boolean,
    private val service: CodeEngineChatService,
    private val chatId: UUID
) {
    suspend operator fun invoke() {
        if (newChatFlag)
            CodeEngineChatService.logger.withTimer(NewChatTimerLabel, NewChatTimerBody(service, chatId))
    }
}
