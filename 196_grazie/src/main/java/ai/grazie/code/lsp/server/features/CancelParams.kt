package ai.grazie.code.lsp.server.features

/**
 * Cancels the stream of a [method] request: [params] holds the uuid that its response gave.
 */
data class CancelParams(val method: String, val params: StreamParams) {
    data class StreamParams(val uuid: String)
}
