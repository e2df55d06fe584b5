/*
 * Serves a language-server client over HTTP routes for one language. Each route resolves the
 * request's file path, or the working directory for init, through the file-system helpers, then
 * calls the matching client operation and turns the outcome into a response. A path that fails to
 * resolve is logged and answered with 400 and the resolver's message. A client failure that the
 * route catches is logged and answered with 500 and the exception's message. The implementer
 * supplies the client, logger and language id, and setup installs every route on a Ktor
 * application.
 */
package ai.grazie.code.research.agents.server.lsp

import ai.grazie.cloud.routing.builder.Pipeline
import ai.grazie.cloud.routing.types.endpoint
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.research.agents.server.FileSystemApi.ResolvedPath
import ai.grazie.code.research.agents.server.FileSystemApi.resolvePath
import ai.grazie.code.research.agents.server.FileSystemApi.resolveWorkingDir
import ai.grazie.utils.mpp.MPPLogger
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.Application
import io.ktor.server.response.respond
import io.ktor.server.routing.Routing
import io.ktor.server.routing.routing
import java.io.IOException
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.Range

/**
 * Shared routing contract for one language. Every endpoint descriptor is built with languageId, so
 * each implementation gets its own set of routes.
 */
interface LspApi {
    /**
     * Receives every operation. Files are passed to it as absolute java.io.File objects.
     */
    val client: LspClient
    val logger: MPPLogger
    /**
     * Passed to every LspEndpoints descriptor to tell apart the routes of each language.
     */
    val languageId: String

    /**
     * Installs all eight routes. GoToDefinition, CodeActions and both extract routes are handled
     * inline. Init, Shutdown, SignatureHelp and RenameSymbol delegate to the extension handlers
     * below.
     */
    fun setup(application: Application): Routing = application.routing {
        endpoint(LspEndpoints.Init(languageId)).handle { initFunctionHandler() }
        endpoint(LspEndpoints.Shutdown(languageId)).handle { shutdownFunctionHandler() }

        // Only IOException is turned into a 500 here; any other failure is rethrown out of the
        // handler. runCatching also wraps the call.respond inside it, so a failure while writing
        // the response takes the same path.
        endpoint(LspEndpoints.GoToDefinition(languageId)).handle { request ->
            when (val resolvedPath = resolvePath(request.filePath)) {
                is ResolvedPath.Success ->
                    runCatching {
                        call.respond(LspEndpoints.GoToDefinition.Response(
                            client.getDefinitions(
                                resolvedPath.path.toAbsolutePath().toFile(),
                                request.position.toLspPosition()
                            )
                        ))
                    }.getOrElse { e ->
                        if (e !is IOException) throw e
                        // The status is set before the text body is sent, because respond with a
                        // string would otherwise go out with the default status.
                        logger.error({ "GoToDefinition failed" }, e)
                        call.response.status(HttpStatusCode.InternalServerError)
                        call.respond(e.message ?: "Unknown error")
                    }
                is ResolvedPath.Error -> {
                    logger.error { resolvedPath.message }
                    call.response.status(HttpStatusCode.BadRequest)
                    call.respond(resolvedPath.message)
                }
            }
        }

        endpoint(LspEndpoints.SignatureHelp(languageId)).handle { request -> signatureHelpFunctionHandler(request) }

        endpoint(LspEndpoints.RenameSymbol(languageId)).handle { request -> renameSymbolFunctionHandler(request) }

        // Unlike the definition route, this route catches every Exception. Only non-Exception
        // throwables such as Errors are rethrown.
        endpoint(LspEndpoints.CodeActions(languageId)).handle { request ->
            when (val resolvedPath = resolvePath(request.filePath)) {
                is ResolvedPath.Success ->
                    runCatching {
                        call.respond(LspEndpoints.CodeActions.Response(
                            client.getCodeActions(resolvedPath.path.toAbsolutePath().toFile(), request.range.toLspRange())
                        ))
                    }.getOrElse { e ->
                        if (e !is Exception) throw e
                        logger.error({ "CodeAction failed" }, e)
                        call.response.status(HttpStatusCode.InternalServerError)
                        call.respond(e.message ?: "Unknown error")
                    }
                is ResolvedPath.Error -> {
                    logger.error { resolvedPath.message }
                    call.response.status(HttpStatusCode.BadRequest)
                    call.respond(resolvedPath.message)
                }
            }
        }

        // The fourth argument passed as true is the only difference from ExtractFunction, which
        // leaves that parameter at the client's default.
        endpoint(LspEndpoints.ExtractVariable(languageId)).handle { request ->
            when (val resolvedPath = resolvePath(request.filePath)) {
                is ResolvedPath.Success ->
                    runCatching {
                        client.extractCodeAction(resolvedPath.path.toAbsolutePath().toFile(), request.range.toLspRange(), request.newName, true)
                        // Only a status is returned. The extraction's edits are not sent back in
                        // the body.
                        call.respond(HttpStatusCode.OK)
                    }.getOrElse { e ->
                        if (e !is Exception) throw e
                        logger.error({ "Extract failed" }, e)
                        call.response.status(HttpStatusCode.InternalServerError)
                        call.respond(e.message ?: "Unknown error")
                    }
                is ResolvedPath.Error -> {
                    logger.error { resolvedPath.message }
                    call.response.status(HttpStatusCode.BadRequest)
                    call.respond(resolvedPath.message)
                }
            }
        }

        // Also catches every Exception, the same as the ExtractVariable route.
        endpoint(LspEndpoints.ExtractFunction(languageId)).handle { request ->
            when (val resolvedPath = resolvePath(request.filePath)) {
                is ResolvedPath.Success ->
                    runCatching {
                        client.extractCodeAction(resolvedPath.path.toAbsolutePath().toFile(), request.range.toLspRange(), request.newName)
                        call.respond(HttpStatusCode.OK)
                    }.getOrElse { e ->
                        if (e !is Exception) throw e
                        logger.error({ "Extract failed" }, e)
                        call.response.status(HttpStatusCode.InternalServerError)
                        call.respond(e.message ?: "Unknown error")
                    }

                is ResolvedPath.Error -> {
                    logger.error { resolvedPath.message }
                    call.response.status(HttpStatusCode.BadRequest)
                    call.respond(resolvedPath.message)
                }
            }
        }
    }

    /**
     * Answers 200 once client.shutdown returns. Anything it throws is not caught here.
     */
    suspend fun Pipeline<Unit>.shutdownFunctionHandler() {
        client.shutdown()
        call.respond(HttpStatusCode.OK)
    }

    /**
     * Resolves the working directory, not a request path, and hands it to client.init. Failures
     * from init itself are not caught, so only a resolution error gets the 400 reply.
     */
    suspend fun Pipeline<Unit>.initFunctionHandler() {
        when (val workingDir = resolveWorkingDir()) {
            is ResolvedPath.Success -> {
                client.init(workingDir.path)
                call.respond(HttpStatusCode.OK)
            }
            is ResolvedPath.Error -> {
                logger.error { workingDir.message }
                call.response.status(HttpStatusCode.BadRequest)
                call.respond(workingDir.message)
            }
        }
    }

    /**
     * Asks the client for the rename's edits and applies them with modifyFile. An empty edit
     * result is answered with a 500 and a fixed message, and nothing is modified. Like the
     * definition route, it catches only IOException.
     */
    suspend fun Pipeline<LspEndpoints.RenameSymbol.Request>.renameSymbolFunctionHandler(request: LspEndpoints.RenameSymbol.Request) {
        when (val resolvedPath = resolvePath(request.filePath)) {
            is ResolvedPath.Success ->
                runCatching {
                    val result = client.renameSymbol(resolvedPath.path.toAbsolutePath().toFile(), request.position.toLspPosition(), request.newName)

                    // Guards modifyFile so a rename that yields no edits is reported instead of
                    // silently succeeding.
                    if (result.isNotEmpty()) {
                        client.modifyFile(result)
                        call.respond(HttpStatusCode.OK)
                    } else {
                        call.response.status(HttpStatusCode.InternalServerError)
                        call.respond("No file edits found")
                    }
                }.getOrElse { e ->
                    if (e !is IOException) throw e
                    logger.error({ "RenameSymbol failed" }, e)
                    call.response.status(HttpStatusCode.InternalServerError)
                    call.respond(e.message ?: "Unknown error")
                }
            is ResolvedPath.Error -> {
                logger.error { resolvedPath.message }
                call.response.status(HttpStatusCode.BadRequest)
                call.respond(resolvedPath.message)
            }
        }
    }

    /**
     * Same resolve, call, respond flow as GoToDefinition, wrapping the client's signature help in
     * a SignatureHelp.Response. Only IOException is caught.
     */
    suspend fun Pipeline<LspEndpoints.SignatureHelp.Request>.signatureHelpFunctionHandler(request: LspEndpoints.SignatureHelp.Request) {
        when (val resolvedPath = resolvePath(request.filePath)) {
            is ResolvedPath.Success ->
                runCatching {
                    call.respond(LspEndpoints.SignatureHelp.Response(
                        client.getSignatureHelp(resolvedPath.path.toAbsolutePath().toFile(), request.position.toLspPosition())
                    ))
                }.getOrElse { e ->
                    if (e !is IOException) throw e
                    logger.error({ "SignatureHelp failed" }, e)
                    call.response.status(HttpStatusCode.InternalServerError)
                    call.respond(e.message ?: "Unknown error")
                }
            is ResolvedPath.Error -> {
                logger.error { resolvedPath.message }
                call.response.status(HttpStatusCode.BadRequest)
                call.respond(resolvedPath.message)
            }
        }
    }

    /**
     * Copies line and column of both ends as they are, with no offset shift. For example, start
     * (3, 4) and end (3, 9) become Range(Position(3, 4), Position(3, 9)). The two sides must
     * therefore use the same line and column base.
     */
    private fun DocumentProvider.DocumentRange.toLspRange(): Range =
        Range(Position(start.line, start.column), Position(end.line, end.column))

    /**
     * Same unchanged line and column copy for a single point. Unlike toLspRange, it is not
     * private, so implementers can use it.
     */
    fun DocumentProvider.Position.toLspPosition(): Position =
        Position(line, column)
}
