/*
 * Turns a Ktor client HTTP failure into the model's exception types, keeping its status code,
 * headers and message. HttpExceptionBase.of decodes a JSON error body when the response looks like
 * JSON, and otherwise builds the same status exception as HTTPStatusException.of.
 */
package ai.grazie.client.ktor.extensions

import ai.grazie.model.cloud.HeaderCollection
import ai.grazie.model.cloud.exceptions.ExceptionBody
import ai.grazie.model.cloud.exceptions.HTTPStatusException
import ai.grazie.model.cloud.exceptions.HttpExceptionBase
import ai.grazie.model.cloud.exceptions.JsonBodyException
import ai.grazie.model.cloud.of
import ai.grazie.utils.http.JsonKtorHTTPClient
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.util.toMap
import kotlinx.serialization.json.Json

fun HTTPStatusException.Companion.of(e: JsonKtorHTTPClient.KtorHttpException): HTTPStatusException =
    from(e.code, HeaderCollection.of(e.headers.toMap()), e.message, e)

fun HttpExceptionBase.Companion.of(e: JsonKtorHTTPClient.KtorHttpException): HttpExceptionBase {
    val ct = e.headers[HttpHeaders.ContentType]
    // Both checks must pass: a JSON content type whose body starts with "Bad Gateway" still takes
    // the status branch.
    return if (ct?.contains(ContentType.Application.Json.toString()) == true && e.message!!.startsWithJsonToken()) {
        try {
            Json.decodeFromString(ExceptionBody.serializer(), e.message!!).toException()
        } catch (ex: Exception) {
            // A body that fails to decode is thrown here, not returned.
            throw JsonBodyException.UnknownHttpException(e.message!!, e.code, e, HeaderCollection.of(e.headers.toMap()))
        }
    } else HTTPStatusException.from(e.code, HeaderCollection.of(e.headers.toMap()), e.message, e)
}

/**
 * Only the first character is checked, so leading whitespace fails.
 */
private fun String.startsWithJsonToken() = startsWith('{') || startsWith('[')
