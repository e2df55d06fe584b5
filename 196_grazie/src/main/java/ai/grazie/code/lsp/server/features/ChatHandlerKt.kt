/*
 * Constants naming the chat request segment and its two request methods.
 */
@file:JvmName("ChatHandlerKt")

package ai.grazie.code.lsp.server.features

const val CHAT_PREFIX: String = "chat"

const val CHAT_SEND_MESSAGE: String = "sendMessage"

const val CHAT_SET_SYSTEM_PROMPT: String = "setSystemPrompt"
