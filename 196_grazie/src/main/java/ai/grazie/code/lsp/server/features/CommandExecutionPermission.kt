package ai.grazie.code.lsp.server.features

/**
 * Asks the client whether an agent of the chat [chatId] may run the shell [command].
 */
data class CommandExecutionPermissionRequestParams(val chatId: String, val command: String)

/**
 * The client's answer; [isCommandWhiteListed] lets the command's program run without asking again.
 */
data class CommandExecutionPermissionRequestResult(val isPermitted: Boolean, val isCommandWhiteListed: Boolean)
