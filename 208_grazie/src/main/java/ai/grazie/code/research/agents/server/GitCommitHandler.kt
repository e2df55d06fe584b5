/*
 * Handles a commit request by passing its commit message to VcsApi.gitProvider.commit and
 * responding with the returned value as a VcsApi.Response.
 */
package ai.grazie.code.research.agents.server

import ai.grazie.cloud.routing.builder.Pipeline
import io.ktor.server.response.respond

public suspend fun Pipeline<VcsApi.GitCommit.Request>.handleGitCommit(request: VcsApi.GitCommit.Request) {
    val call = call
    val message = VcsApi.gitProvider.commit(request.commitMessage)
    call.respond<VcsApi.Response>(message = message)
}
