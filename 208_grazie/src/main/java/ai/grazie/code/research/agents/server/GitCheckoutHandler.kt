/*
 * Handles a checkout request by forwarding its branch name to VcsApi.gitProvider.checkout, then
 * responding on the same call with the returned VcsApi.Response.
 */
package ai.grazie.code.research.agents.server

import ai.grazie.cloud.routing.builder.Pipeline
import io.ktor.server.response.respond

public suspend fun Pipeline<VcsApi.GitCheckout.Request>.handleGitCheckout(request: VcsApi.GitCheckout.Request) {
    val call = call
    val message = VcsApi.gitProvider.checkout(request.branchName)
    call.respond<VcsApi.Response>(message = message)
}
