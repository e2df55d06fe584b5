/*
 * Handles a reset request by passing its commitsCount to VcsApi.gitProvider.reset and responding
 * with the returned value as a VcsApi.Response.
 */
package ai.grazie.code.research.agents.server

import ai.grazie.cloud.routing.builder.Pipeline
import io.ktor.server.response.respond

public suspend fun Pipeline<VcsApi.GitReset.Request>.handleGitReset(request: VcsApi.GitReset.Request) {
    val call = call
    val message = VcsApi.gitProvider.reset(request.commitsCount)
    call.respond<VcsApi.Response>(message = message)
}
