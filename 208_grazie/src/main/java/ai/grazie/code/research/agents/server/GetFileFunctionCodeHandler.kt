/*
 * Returns the source code of one named function in a file: the path is resolved through
 * FileSystemApi, and only on success is getFunctionCode called with the absolute path and the
 * requested name.
 */
package ai.grazie.code.research.agents.server

import ai.grazie.cloud.routing.builder.Pipeline
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond

suspend fun handleGetFileFunctionCode(
    handle: Pipeline<AstApi.GetFileFunctionCode.Request>,
    request: AstApi.GetFileFunctionCode.Request,
) {
    val resolvedPath = FileSystemApi.resolveFile(request.filePath)

    when (resolvedPath) {
        is FileSystemApi.ResolvedPath.Success -> {
            val path = resolvedPath.path.toAbsolutePath()
            val file = path
            val functionName = request.functionName
            // A null result from getFunctionCode becomes an empty string, so the client still gets
            // a normal Response with empty code rather than an error status.
            val functionCode = getFunctionCode(file, functionName) ?: ""
            handle.call.respond(AstApi.GetFileFunctionCode.Response(functionCode))
        }

        is FileSystemApi.ResolvedPath.Error -> {
            AstApi.logger.error { resolvedPath.message }
            handle.call.respond(HttpStatusCode.BadRequest, resolvedPath.message)
        }
    }
}
