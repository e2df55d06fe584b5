/*
 * Answers a request for the class names in one file: the path is resolved first, and only a
 * successful resolution reaches getClassesNames, whose result is wrapped in a Response.
 */
package ai.grazie.code.research.agents.server

import ai.grazie.cloud.routing.builder.Pipeline
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond

suspend fun handleGetFileClassesNames(
    handle: Pipeline<AstApi.GetFileClassesNames.Request>,
    request: AstApi.GetFileClassesNames.Request,
) {
    val resolvedPath = FileSystemApi.resolveFile(request.filePath)

    when (resolvedPath) {
        is FileSystemApi.ResolvedPath.Success -> {
            // The resolved path is made absolute before it is read, so getClassesNames does not
            // depend on the server's working directory.
            val path = resolvedPath.path.toAbsolutePath()
            val file = path
            val classesNames = getClassesNames(file)
            handle.call.respond(AstApi.GetFileClassesNames.Response(classesNames))
        }

        is FileSystemApi.ResolvedPath.Error -> {
            AstApi.logger.error { resolvedPath.message }
            // A failed resolution is logged, then answered with 400 and the resolver's message as
            // the body.
            handle.call.respond(HttpStatusCode.BadRequest, resolvedPath.message)
        }
    }
}
