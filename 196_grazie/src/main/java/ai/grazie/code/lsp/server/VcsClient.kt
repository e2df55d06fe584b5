/*
 * Builds API gateway clients for the Vcs feature under its own agent name, routed through the
 * shared HTTP client with its timeouts and response checks.
 */
package ai.grazie.code.lsp.server

import ai.grazie.api.gateway.client.SuspendableAPIGatewayClient
import ai.grazie.client.common.SuspendableHTTPClient
import ai.grazie.code.lsp.server.server.JwtTokenProvider
import ai.grazie.model.auth.GrazieAgent
import ai.grazie.model.auth.v5.AuthData
import ai.grazie.model.task.SuspendableTasksService

class VcsClient(
    private val jwtTokenProvider: JwtTokenProvider,
    private val tasksService: SuspendableTasksService? = null
) {
    /**
     * Returns null when no token is held; each non-null result is a new client tied to the token
     * current at this call.
     */
    fun get(): SuspendableAPIGatewayClient? {
        val token = jwtTokenProvider.token ?: return null
        return SuspendableAPIGatewayClient(
            cloud = "https://api.staging.example",
            httpClient = SuspendableHTTPClient.WithV5(
                base = grazieKtorHTTPClientWithHeaderPlugin,
                auth = AuthData(
                    jwt = token,
                    agent = GrazieAgent("grazie-code-lsp-vcs", "dev")
                )
            ),
            tasksService = tasksService
        )
    }
}
