/*
 * Serves file reading and writing over Ktor HTTP routes. Each handler first passes the client's
 * path to FileSystemApi.resolveFile, and only a Success result reaches JVMDocumentProvider.
 * Path-resolution errors become 400 responses. Unreadable text also becomes a 400. Exceptions
 * caught during the read or write become 500 responses carrying the exception message. setup must
 * be called on the Application before either route answers, and both handlers log through the one
 * shared logger.
 */
package ai.grazie.code.research.agents.server

import ai.grazie.cloud.routing.types.endpoint
import ai.grazie.code.files.jvm.JVMDocumentProvider
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.Documents
import ai.grazie.model.cloud.HttpMethod
import ai.grazie.model.cloud.TypeInfo
import ai.grazie.model.cloud.TypedApi
import ai.grazie.utils.mpp.LoggerFactory
import ai.grazie.utils.mpp.MPPLogger
import ai.grazie.utils.mpp.create
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.Application
import io.ktor.server.response.respond
import io.ktor.server.routing.Routing
import io.ktor.server.routing.routing
import kotlinx.serialization.Serializable
import java.io.IOException
import kotlin.reflect.typeOf

object DocumentApi {
    /**
     * The route's method, path and the (de)serialization of its JSON body are described by these
     * TypeInfo and path values, which endpoint(...) consumes.
     */
    object GetFileText : TypedApi<GetFileText.Request, GetFileText.Response> {
        @Serializable
        data class Request(val filePath: String)

        @Serializable
        data class Response(val text: String)

        override val requestType: TypeInfo<Request> = TypeInfo(typeOf<Request>(), Request::class)
        override val responseType: TypeInfo<Response> = TypeInfo(typeOf<Response>(), Response::class)
        override val httpMethod: HttpMethod = HttpMethod.Post
        override val path: String = "/document/get-file-text"
    }

    object SetFileText : TypedApi<SetFileText.Request, Unit> {
        /**
         * range defaults to null when the JSON omits it and is passed unchanged to setText.
         */
        @Serializable
        data class Request(
            val filePath: String,
            val text: String,
            val range: DocumentProvider.DocumentRange? = null,
        )

        override val requestType: TypeInfo<Request> = TypeInfo(typeOf<Request>(), Request::class)
        override val responseType: TypeInfo<Unit> = TypeInfo(typeOf<Unit>(), Unit::class)
        override val httpMethod: HttpMethod = HttpMethod.Post
        override val path: String = "/document/set-file-text"
    }

    fun setup(application: Application): Routing = application.routing {
        // The result is matched exhaustively on the two ResolvedPath cases, so the client always
        // gets exactly one respond call.
        endpoint(GetFileText).handle { request ->
            when (val resolvedPath = FileSystemApi.resolveFile(request.filePath)) {
                is FileSystemApi.ResolvedPath.Success -> try {
                    val file = resolvedPath.path.toAbsolutePath()
                    val documentText = Documents.textByPath(JVMDocumentProvider, file)
                    // A null text from Documents.textByPath is reported as the client's 400, not
                    // as a server 500.
                    if (documentText != null) {
                        call.respond(GetFileText.Response(documentText))
                    } else {
                        call.respond(HttpStatusCode.BadRequest, "File can not be read")
                    }
                } catch (e: IOException) {
                    // Only IOException is caught here; unlike SetFileText, other exception types
                    // are not turned into a 500 by this handler.
                    logger.error({ "GetFileText failed" }, e)
                    // Exceptions may carry no message, so a fixed fallback keeps the 500 body
                    // non-null.
                    val message = e.message ?: "Unknown error"
                    call.respond(HttpStatusCode.InternalServerError, message)
                }

                is FileSystemApi.ResolvedPath.Error -> {
                    logger.error { resolvedPath.message }
                    call.respond(HttpStatusCode.BadRequest, resolvedPath.message)
                }
            }
        }

        endpoint(SetFileText).handle { request ->
            when (val resolvedPath = FileSystemApi.resolveFile(request.filePath)) {
                is FileSystemApi.ResolvedPath.Success -> try {
                    val file = resolvedPath.path.toAbsolutePath()
                    JVMDocumentProvider.Edit.setText(file, request.text, request.range)
                    // Success carries only the status code, matching the Unit response type.
                    call.respond(HttpStatusCode.OK)
                } catch (e: Exception) {
                    logger.error({ "SetFileText failed" }, e)
                    val message = e.message ?: "Unknown error"
                    call.respond(HttpStatusCode.InternalServerError, message)
                }

                is FileSystemApi.ResolvedPath.Error -> {
                    logger.error { resolvedPath.message }
                    call.respond(HttpStatusCode.BadRequest, resolvedPath.message)
                }
            }
        }
    }

    /**
     * Initialized with the object and shared by both route handlers.
     */
    private val logger: MPPLogger = LoggerFactory.create(DocumentApi::class)
}
