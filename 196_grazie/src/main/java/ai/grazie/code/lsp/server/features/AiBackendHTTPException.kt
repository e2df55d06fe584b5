package ai.grazie.code.lsp.server.features

/**
 * The AI backend answered with [statusCode] instead of 200 OK; [traceId] is its `grazie-trace-id`.
 */
class AiBackendHTTPException(val statusCode: Int, val traceId: String?) :
    Exception("AI backend answered with HTTP status $statusCode (trace id $traceId)")
