/*
 * Creates a regular file on request: it resolves the parent directory, rejects names whose
 * normalized path leaves it, then calls the file-system provider with the File type. Each outcome
 * is sent as 200, 400 or 500.
 */
package ai.grazie.code.research.agents.server

import ai.grazie.cloud.routing.builder.Pipeline
import ai.grazie.code.files.jvm.JVMFileSystemProvider
import ai.grazie.code.files.model.FileMetadata
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import java.io.IOException

@Suppress("RedundantSuspendModifier", "BlockingMethodInNonBlockingContext")
internal suspend fun FileSystemApiCreateFileHandler(
    pipeline: Pipeline<FileSystemApi.CreateFile.Request>,
    request: FileSystemApi.CreateFile.Request,
) = with (pipeline) {
    when (val resolvedPath = FileSystemApi.resolveDirectory(request.parentDirectory)) {
        is FileSystemApi.ResolvedPath.Success -> {
            val parent = resolvedPath.path.toAbsolutePath().normalize()
            // Same containment rule as for directories: "sub/f.txt" under /data/a normalizes to
            // /data/a/sub/f.txt and passes, while "../f.txt" leaves the parent and is refused.
            if (!parent.resolve(request.name).normalize().startsWith(parent)) {
                call.response.status(HttpStatusCode.BadRequest)
                call.respond("Invalid name: ${request.name}")
            } else try {
                JVMFileSystemProvider.Write.create(
                    resolvedPath.path.toAbsolutePath(),
                    name = request.name,
                    type = FileMetadata.FileType.File
                )
                call.respond(HttpStatusCode.OK)
            } catch (ex: IOException) {
                // The status is set before respond so that the error text goes out as a 500.
                call.response.status(HttpStatusCode.InternalServerError)
                call.respond(ex.message ?: "Unknown error")
            }
        }

        is FileSystemApi.ResolvedPath.Error -> {
            // A resolution error returns 400 with the resolver's message and is not logged here.
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(resolvedPath.message)
        }
    }
}
