/*
 * Compile-time string constants, so they can be used as annotation arguments.
 */
@file:JvmName("TextDocumentHandlerKt")

package ai.grazie.code.lsp.server.features

const val TEXT_DOCUMENT_PREFIX = "textDocument"

const val TEXT_DOCUMENT_IS_AT_COMPLETABLE_POSITION = "isAtCompletablePosition"
