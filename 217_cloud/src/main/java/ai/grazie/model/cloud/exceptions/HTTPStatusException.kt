/*
 * Models HTTP error answers as exceptions. The open base class keeps the status, description and
 * headers through HttpExceptionBase, and each nested subclass fixes one status code. The
 * companion's from maps a status code to its subclass and falls back to the base class for any
 * other code. The top-level helpers always throw, and their Nothing return type lets callers use
 * them where a value is expected.
 */
package ai.grazie.model.cloud.exceptions

import ai.grazie.model.cloud.HeaderCollection

/**
 * An HTTP error answer: its [status] code, a [description] (also the exception's message) and the
 * answer's [headers]. [from] picks the subclass of a known status, so callers can catch e.g.
 * [TooManyRequests] alone.
 */
open class HTTPStatusException(
    status: Int,
    val description: String? = null,
    cause: Throwable? = null,
    headers: HeaderCollection = HeaderCollection.empty(),
) : HttpExceptionBase(status, description, cause, headers) {
    /**
     * True for 500 and every code above it: 503 counts as a server error even though from gives it
     * no subclass of its own, while 499 does not.
     */
    val isServerError: Boolean get() = status >= 500

    class BadRequest(description: String? = null, cause: Throwable? = null, headers: HeaderCollection = HeaderCollection.empty()) :
        HTTPStatusException(400, description, cause, headers)

    class Unauthorized(description: String? = null, cause: Throwable? = null, headers: HeaderCollection = HeaderCollection.empty()) :
        HTTPStatusException(401, description, cause, headers)

    class AccessProhibited(description: String? = null, cause: Throwable? = null, headers: HeaderCollection = HeaderCollection.empty()) :
        HTTPStatusException(403, description, cause, headers)

    class NotFound(description: String? = null, cause: Throwable? = null, headers: HeaderCollection = HeaderCollection.empty()) :
        HTTPStatusException(404, description, cause, headers)

    class ContentTooLarge(description: String? = null, cause: Throwable? = null, headers: HeaderCollection = HeaderCollection.empty()) :
        HTTPStatusException(413, description, cause, headers)

    class TooManyRequests(description: String? = null, cause: Throwable? = null, headers: HeaderCollection = HeaderCollection.empty()) :
        HTTPStatusException(429, description, cause, headers)

    class InternalServerError(description: String? = null, cause: Throwable? = null, headers: HeaderCollection = HeaderCollection.empty()) :
        HTTPStatusException(500, description, cause, headers)

    companion object {
        /**
         * Headers come second here, unlike in the constructors. A code that is not listed, such as
         * 409, gives a plain HTTPStatusException that keeps that code.
         */
        fun from(status: Int, headers: HeaderCollection, description: String?, cause: Throwable? = null): HTTPStatusException =
            when (status) {
                400 -> BadRequest(description, cause, headers)
                401 -> Unauthorized(description, cause, headers)
                403 -> AccessProhibited(description, cause, headers)
                404 -> NotFound(description, cause, headers)
                413 -> ContentTooLarge(description, cause, headers)
                429 -> TooManyRequests(description, cause, headers)
                500 -> InternalServerError(description, cause, headers)
                else -> HTTPStatusException(status, description, cause, headers)
            }
    }
}

fun badRequest(message: String): Nothing = throw HTTPStatusException.BadRequest(message)

fun unauthorized(): Nothing = throw HTTPStatusException.Unauthorized()

fun forbidden(message: String): Nothing = throw HTTPStatusException.AccessProhibited(message)

/**
 * The message lambda runs only when the condition is false, and then a BadRequest with status 400
 * is thrown.
 */
inline fun requireOrBadRequest(condition: Boolean, message: () -> String) {
    if (!condition) badRequest(message())
}
