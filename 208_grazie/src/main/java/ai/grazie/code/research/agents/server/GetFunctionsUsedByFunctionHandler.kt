/*
 * Answers a request for the functions that a named function uses within a file. It follows the
 * same resolve-then-respond flow as the class-code handler. The found functions go back in a
 * Response, or a path error is logged and returned with status 400.
 */
package ai.grazie.code.research.agents.server

import ai.grazie.cloud.routing.builder.Pipeline
import ai.grazie.code.research.agents.server.AstApi.GetFunctionsUsedByFunction
import ai.grazie.code.research.agents.server.FileSystemApi.ResolvedPath
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond

/**
 * Handles requests to retrieve a list of functions used by a specific function.
 */
internal class GetFunctionsUsedByFunctionHandler : suspend (Pipeline<GetFunctionsUsedByFunction.Request>, GetFunctionsUsedByFunction.Request) -> Unit {
    override suspend fun invoke(call: Pipeline<GetFunctionsUsedByFunction.Request>, request: GetFunctionsUsedByFunction.Request) {
        when (val resolvedFilePath = FileSystemApi.resolveFile(request.filePath)) {
            is ResolvedPath.Success -> {
                val file = resolvedFilePath.path.toAbsolutePath()
                // This result goes straight into the Response, with no null fallback like the
                // class-code lookup has.
                val functions = getFunctionsUsedByFunction(file, request.functionName)
                call.call.respond(GetFunctionsUsedByFunction.Response(functions))
            }

            is ResolvedPath.Error -> {
                AstApi.logger.error { resolvedFilePath.message }
                // The status is set before respond, so the message body is sent under 400 rather
                // than the default status.
                call.call.response.status(HttpStatusCode.BadRequest)
                call.call.respond(resolvedFilePath.message)
            }
        }
    }
}
