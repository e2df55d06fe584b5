/*
 * Creates a directory on request: it resolves the parent path, refuses any name whose normalized
 * path leaves that parent, then asks the file-system provider to create the directory. Each
 * outcome is sent as an HTTP 200, 400 or 500 response.
 */
package ai.grazie.code.research.agents.server

import ai.grazie.cloud.routing.builder.Pipeline
import ai.grazie.code.files.jvm.JVMFileSystemProvider
import ai.grazie.code.files.model.FileMetadata
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import java.io.IOException

@Suppress("RedundantSuspendModifier", "BlockingMethodInNonBlockingContext")
internal suspend fun FileSystemApiCreateDirectoryHandler(
    pipeline: Pipeline<FileSystemApi.CreateDirectory.Request>,
    request: FileSystemApi.CreateDirectory.Request,
) = with (pipeline) {
    when (val resolvedPath = FileSystemApi.resolveDirectory(request.parentDirectory)) {
        is FileSystemApi.ResolvedPath.Success -> {
            val parent = resolvedPath.path.toAbsolutePath().normalize()
            // Normalizing collapses ".." segments, so a name that climbs out of the parent fails
            // this prefix check. For example, parent /data/a with name "../b" gives /data/b, which
            // does not start with /data/a, so the request gets 400.
            if (!parent.resolve(request.name).normalize().startsWith(parent)) {
                call.response.status(HttpStatusCode.BadRequest)
                call.respond("Invalid name: ${request.name}")
            } else try {
                JVMFileSystemProvider.Write.create(
                    resolvedPath.path.toAbsolutePath(),
                    name = request.name,
                    type = FileMetadata.FileType.Directory
                )
                call.respond(HttpStatusCode.OK)
            } catch (ex: IOException) {
                call.response.status(HttpStatusCode.InternalServerError)
                call.respond(ex.message ?: "Unknown error")
            }
        }
        is FileSystemApi.ResolvedPath.Error -> {
            // A failed resolution is logged before the 400 is sent with the resolver's message.
            FileSystemApi.logger.error { resolvedPath.message }
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(resolvedPath.message)
        }
    }
}
