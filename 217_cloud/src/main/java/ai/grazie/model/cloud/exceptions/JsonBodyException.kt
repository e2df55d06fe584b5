package ai.grazie.model.cloud.exceptions

import ai.grazie.model.cloud.HeaderCollection
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * An error answer whose body is the JSON text [body], sent back as it is.
 */
open class JsonBodyException(
    status: Int,
    val body: String,
    cause: Throwable? = null,
    headers: HeaderCollection = HeaderCollection.empty(),
) : HttpExceptionBase(status, body, cause, headers) {
    /**
     * A JSON error answer that did not decode as an [ExceptionBody].
     */
    class UnknownHttpException(body: String, status: Int, cause: Throwable?, headers: HeaderCollection) :
        JsonBodyException(status, body, cause, headers)
}

/**
 * The JSON body of an error answer.
 */
@Serializable
data class ExceptionBody(val status: Int, val message: String) {
    fun toException(): JsonBodyException = JsonBodyException(status, Json.encodeToString(serializer(), this))
}
