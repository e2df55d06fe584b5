package ai.grazie.code.lsp.server.features

/**
 * [Exception] wrapper for LSP Error object.
 */
internal class FailedFutureErrorDataHolder(val errorData: LSPErrorData) : Exception()
