package ai.grazie.cloud.exceptions

import ai.grazie.model.cloud.exceptions.HttpExceptionBase
import ai.grazie.model.cloud.exceptions.JsonBodyException
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.plugins.BadRequestException
import io.ktor.server.plugins.NotFoundException
import io.ktor.server.plugins.UnsupportedMediaTypeException
import io.ktor.server.response.respondText
import java.util.concurrent.TimeoutException

/**
 * A plain-text error answer; without a message, the status's description.
 */
suspend fun ApplicationCall.respondError(status: HttpStatusCode, message: String?) =
    respondText(message ?: status.description, ContentType.Text.Plain, status)

/**
 * A JSON-bodied error goes out with its own body; any other carries its message.
 */
suspend fun ApplicationCall.respondError(exception: HttpExceptionBase) = when (exception) {
    is JsonBodyException -> respondText(exception.body, ContentType.Application.Json, HttpStatusCode.fromValue(exception.status))
    else -> respondError(HttpStatusCode.fromValue(exception.status), exception.message)
}

/**
 * The status an error is answered with.
 */
val Throwable.exceptionStatusCode: HttpStatusCode
    get() = when (this) {
        is HttpExceptionBase -> HttpStatusCode.fromValue(status)
        is BadRequestException -> HttpStatusCode.BadRequest
        is NotFoundException -> HttpStatusCode.NotFound
        is UnsupportedMediaTypeException -> HttpStatusCode.UnsupportedMediaType
        is TimeoutException -> HttpStatusCode.GatewayTimeout
        else -> HttpStatusCode.InternalServerError
    }
