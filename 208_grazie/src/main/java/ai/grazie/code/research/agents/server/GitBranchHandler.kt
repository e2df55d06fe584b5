/*
 * Handles a branch request by passing its branch name to VcsApi.gitProvider.branch and responding
 * with the result as a VcsApi.Response.
 */
package ai.grazie.code.research.agents.server

import ai.grazie.cloud.routing.builder.Pipeline
import io.ktor.server.response.respond

public suspend fun Pipeline<VcsApi.GitBranch.Request>.handleGitBranch(request: VcsApi.GitBranch.Request) {
    val call = call
    val message = VcsApi.gitProvider.branch(request.branchName)
    call.respond<VcsApi.Response>(message = message)
}
