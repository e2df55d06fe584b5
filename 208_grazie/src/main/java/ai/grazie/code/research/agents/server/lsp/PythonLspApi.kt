/*
 * Serves LSP operations for Python through one shared LspClient running pylsp, and handles symbol
 * rename as an HTTP pipeline handler that writes the returned edits to disk.
 */
package ai.grazie.code.research.agents.server.lsp

import ai.grazie.cloud.routing.builder.Pipeline
import ai.grazie.code.research.agents.server.FileSystemApi
import ai.grazie.utils.mpp.LoggerFactory
import ai.grazie.utils.mpp.MPPLogger
import ai.grazie.utils.mpp.create
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import java.io.IOException

object PythonLspApi : LspApi {
    private const val LANGUAGE = "python"

    /**
     * Constructing LspClient does not start pylsp; that happens in its init.
     */
    override val client = LspClient(listOf("pylsp"), LANGUAGE)

    override val logger: MPPLogger = LoggerFactory.create<PythonLspApi>()

    override val languageId = "python"

    override suspend fun Pipeline<LspEndpoints.RenameSymbol.Request>.renameSymbolFunctionHandler(
        request: LspEndpoints.RenameSymbol.Request
    ) {
        // The request path is resolved through FileSystemApi first; a path it rejects gets 400
        // with its message and no server call.
        when (val resolvedPath = FileSystemApi.resolvePath(request.filePath)) {
            is FileSystemApi.ResolvedPath.Success -> {
                try {
                    val absPath = resolvedPath.path.toAbsolutePath()
                    val file = absPath.toFile()
                    // renameSymbol blocks until the server answers and throws
                    // IllegalStateException on failure, which the IOException catch below does not
                    // handle.
                    val renameResults = client.renameSymbol(file, request.position.toLspPosition(), request.newName)
                    if (renameResults.isNotEmpty()) {
                        // The server sends each file's new text whole, in one edit
                        client.modifyFile(renameResults, replaceAllText = true)
                        call.respond(HttpStatusCode.OK)
                    } else {
                        // An empty edit list is answered with 500, not 200.
                        call.respond(HttpStatusCode.InternalServerError, "No file edits found")
                    }

                } catch (e: IOException) {
                    logger.error({ "RenameSymbol failed" }, e)
                    call.respond(
                        HttpStatusCode.InternalServerError, e.message ?: "Unknown error"
                    )
                }
            }
            is FileSystemApi.ResolvedPath.Error -> {
                logger.error { resolvedPath.message }
                call.respond(HttpStatusCode.BadRequest, resolvedPath.message)
            }
        }
    }
}
