package ai.grazie.code.lsp.server.features

data class ChatHistoryParams(val chatId: String)

data class ChatHistoryResult(val history: List<String>)

data class ChatDeleteParams(val chatId: String)

data class ChatDeleteResult(val isSuccess: Boolean)

/**
 * The name of each chat by its id; null for a chat that was never named.
 */
data class ChatIdsAndNamesResult(val chats: Map<String, String?>)

data class ChatRenameParams(val chatId: String, val newName: String)

data class ChatRenameResult(val isSuccess: Boolean)

data class ChatDuplicateParams(val chatId: String)

/**
 * The id of the copy; null when no chat has the given id.
 */
data class ChatDuplicateResult(val isSuccess: Boolean, val chatId: String?)

/**
 * The "chat/changeTitleNotification" that tells the client the generated title of a chat.
 */
data class ChangeTitleNotificationParams(val chatId: String, val title: String)

/**
 * A file attached to a chat message, by its URI.
 */
data class ChatFileContextAttachment(val uri: String)
