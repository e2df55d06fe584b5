/*
 * Answers a request for the source of one class in a file. The request's path goes through
 * FileSystemApi.resolveFile. On success, the class code is looked up in the absolute file and
 * returned in a Response. On a resolve error, the message is logged and sent back with status 400.
 */
package ai.grazie.code.research.agents.server

import ai.grazie.cloud.routing.builder.Pipeline
import ai.grazie.code.research.agents.server.AstApi.GetFileClassCode
import ai.grazie.code.research.agents.server.FileSystemApi.ResolvedPath
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond

/**
 * Handles requests to retrieve the code of a specific class within a file.
 */
internal class GetFileClassCodeHandler : suspend (Pipeline<GetFileClassCode.Request>, GetFileClassCode.Request) -> Unit {
    override suspend fun invoke(call: Pipeline<GetFileClassCode.Request>, request: GetFileClassCode.Request) {
        when (val resolvedFilePath = FileSystemApi.resolveFile(request.filePath)) {
            is ResolvedPath.Success -> {
                val file = resolvedFilePath.path.toAbsolutePath()
                // If the lookup returns null, the client gets empty code in a normal Response, not
                // an error.
                val code = getClassCode(file, request.className) ?: ""
                call.call.respond(GetFileClassCode.Response(code))
            }

            is ResolvedPath.Error -> {
                AstApi.logger.error { resolvedFilePath.message }
                call.call.response.status(HttpStatusCode.BadRequest)
                call.call.respond(resolvedFilePath.message)
            }
        }
    }
}
