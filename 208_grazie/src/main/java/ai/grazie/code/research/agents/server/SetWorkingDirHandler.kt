/*
 * Replaces the shared working directory used by the other handlers, creating the directory when it
 * is missing.
 */
package ai.grazie.code.research.agents.server

import ai.grazie.cloud.routing.builder.Pipeline
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Paths
import kotlin.io.path.exists

internal suspend fun Pipeline<FileSystemApi.SetWorkingDir.Request>.setWorkingDirHandler(request: FileSystemApi.SetWorkingDir.Request) {
    // normalize removes . and .. segments, so a/./b/../c becomes a/c; a relative path stays
    // relative.
    val newWorkingDir = Paths.get(request.workingDir).normalize()
    try {
        if (!newWorkingDir.exists()) {
            Files.createDirectories(newWorkingDir)
        } else if (!Files.isDirectory(newWorkingDir)) {
            call.respond(HttpStatusCode.BadRequest, "Not a directory: $newWorkingDir")
            return
        }
        // Reached only once the path exists as a directory; an IOException during creation skips
        // this and answers 500.
        FileSystemApi.workingDir = newWorkingDir
        call.respond(HttpStatusCode.OK)
    } catch (e: IOException) {
        call.respond(HttpStatusCode.InternalServerError, e.message ?: "Unknown error")
    }
}
