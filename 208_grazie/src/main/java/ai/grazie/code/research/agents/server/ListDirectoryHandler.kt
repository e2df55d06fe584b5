/*
 * Lists the entries of a requested directory as paths relative to the shared working directory.
 * The request path goes through FileSystemApi.resolveDirectory: on success its entries are listed,
 * and on error the message is logged and returned with status 400.
 */
package ai.grazie.code.research.agents.server

import ai.grazie.cloud.routing.builder.Pipeline
import ai.grazie.code.files.jvm.JVMFileSystemProvider
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import kotlin.io.path.relativeTo

internal suspend fun Pipeline<FileSystemApi.ListDirectory.Request>.listDirectoryHandler(request: FileSystemApi.ListDirectory.Request) {
    val listing = when (val resolved = FileSystemApi.resolveDirectory(request.directory)) {
        is FileSystemApi.ResolvedPath.Success -> JVMFileSystemProvider.Select
            .list(resolved.path.toAbsolutePath())
            // entries are reported relative to the current working directory
            .map { it.toAbsolutePath().relativeTo(FileSystemApi.workingDir!!.toAbsolutePath()).toString() }
        is FileSystemApi.ResolvedPath.Error -> {
            FileSystemApi.logger.error({ resolved.message })
            // Returning here means the when never yields a value on error, so listing is only
            // bound on success.
            return call.respond(HttpStatusCode.BadRequest, resolved.message)
        }
    }
    call.respond(FileSystemApi.ListDirectory.Response(listing))
}
