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
