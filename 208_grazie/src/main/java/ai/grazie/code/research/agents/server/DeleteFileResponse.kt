/*
 * Handles an HTTP request to delete a named entry inside a resolved parent directory. It resolves
 * the directory, checks that the name stays inside it, and only then deletes. Each failed step
 * sets BadRequest or InternalServerError, replies with a text message and stops.
 */
package ai.grazie.code.research.agents.server

import ai.grazie.cloud.routing.builder.Pipeline
import ai.grazie.code.files.jvm.JVMFileSystemProvider
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import java.io.IOException
import java.nio.file.InvalidPathException
import java.nio.file.Path

internal suspend fun deleteFileResponse(pipeline: Pipeline<FileSystemApi.DeleteFile.Request>, request: FileSystemApi.DeleteFile.Request) {
    val ctx = pipeline.call
    val path = when (val resolvedPath = FileSystemApi.resolveDirectory(request.parentDirectory)) {
        is FileSystemApi.ResolvedPath.Success -> resolvedPath.path
        is FileSystemApi.ResolvedPath.Error -> {
            FileSystemApi.logger.error({ resolvedPath.message })
            ctx.response.status(HttpStatusCode.BadRequest)
            ctx.respond(resolvedPath.message)
            return
        }
    }
    // Names that normalize to a path outside the directory, or onto the directory itself, are
    // rejected before anything is deleted.
    if (!isInsideDirectory(path, request.name)) {
        val message = "Invalid file name: ${request.name}"
        FileSystemApi.logger.error({ message })
        ctx.response.status(HttpStatusCode.BadRequest)
        ctx.respond(message)
        return
    }
    try {
        JVMFileSystemProvider.Write.delete(path.toAbsolutePath(), request.name)
        ctx.respond(HttpStatusCode.OK)
    } catch (e: IOException) {
        // An IOException may carry no message, so a fixed text is sent instead.
        val message = e.message ?: "Unknown error"
        ctx.response.status(HttpStatusCode.InternalServerError)
        ctx.respond(message)
    }
}

private fun isInsideDirectory(directory: Path, name: String): Boolean {
    return try {
        val base = directory.toAbsolutePath().normalize()
        val target = base.resolve(name).normalize()
        // For base /a, the name "../b" gives /b, which fails startsWith; the name "." gives /a
        // itself, which fails the second check.
        target.startsWith(base) && target != base
    } catch (e: InvalidPathException) {
        false
    }
}
