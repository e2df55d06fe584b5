/*
 * Replies with the shared working directory as text: the value the set handler assigns and the
 * list handler resolves against.
 */
package ai.grazie.code.research.agents.server

import ai.grazie.cloud.routing.builder.Pipeline
import io.ktor.server.response.respond

internal suspend fun Pipeline<Unit>.getWorkingDirHandler(request: Unit) {
    val workingDirString = FileSystemApi.workingDir.toString()
    call.respond(FileSystemApi.GetWorkingDir.Response(workingDirString))
}
