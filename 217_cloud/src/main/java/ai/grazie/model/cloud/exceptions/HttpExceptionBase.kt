package ai.grazie.model.cloud.exceptions

import ai.grazie.model.cloud.HeaderCollection

/**
 * An error answer of an HTTP call: its [status] code and the answer's [headers].
 */
abstract class HttpExceptionBase(
    val status: Int,
    message: String?,
    cause: Throwable?,
    val headers: HeaderCollection,
) : Exception(message, cause) {
    companion object
}
