package ai.grazie.code.lsp.server.features

import org.eclipse.lsp4j.jsonrpc.messages.ResponseErrorCode

/**
 * The data of an error sent to the client: its status code, the stack trace and further named values
 * (e.g. the backend trace id).
 */
data class LSPErrorData(
    val statusCode: Int,
    val stackTrace: String?,
    val additionalData: Map<String, String?>,
) {
    class Builder {
        private var statusCode: Int = ResponseErrorCode.InternalError.value
        private var stackTrace: String? = null
        private val additionalData = linkedMapOf<String, String?>()

        fun withStatusCode(statusCode: Int): Builder = apply { this.statusCode = statusCode }

        fun withStackTrace(stackTrace: String): Builder = apply { this.stackTrace = stackTrace }

        fun withAdditionalData(key: String, value: String?): Builder = apply { additionalData[key] = value }

        fun build(): LSPErrorData = LSPErrorData(statusCode, stackTrace, additionalData.toMap())
    }
}
