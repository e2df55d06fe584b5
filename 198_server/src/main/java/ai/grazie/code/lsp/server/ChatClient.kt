/*
 * Builds an API gateway client whose auth data carries the agent name grazie-code-lsp-chat. It
 * returns null until authentication data is available, and otherwise wraps the injected Ktor HTTP
 * client.
 */
package ai.grazie.code.lsp.server

import ai.grazie.api.gateway.client.SuspendableAPIGatewayClient
import ai.grazie.client.common.SuspendableHTTPClient
import ai.grazie.client.ktor.GrazieKtorHTTPClient
import ai.grazie.code.lsp.server.server.AuthInfoProvider
import ai.grazie.code.lsp.server.server.GrazieServerProvider
import ai.grazie.model.auth.GrazieAgent
import ai.grazie.model.task.SuspendableTasksService

class ChatClient(
    private val grazieKtorHTTPClientWithHeaderPlugin: GrazieKtorHTTPClient,
    private val authInfoProvider: AuthInfoProvider,
    private val grazieServerProvider: GrazieServerProvider,
    private val tasksService: SuspendableTasksService? = null,
) {
    /**
     * Reads the auth info afresh on each call and builds a new gateway client every time, so
     * callers must handle null when the auth info or its auth data is missing.
     */
    fun get(): SuspendableAPIGatewayClient? {
        val authInfo = authInfoProvider.authInfo ?: return null
        val authData = authInfo.authData ?: return null
        return SuspendableAPIGatewayClient(
            grazieServerProvider.serverUrl,
            SuspendableHTTPClient.WithV5(
                grazieKtorHTTPClientWithHeaderPlugin,
                authData.copy(
                    agent = GrazieAgent(
                        name = "grazie-code-lsp-chat", version = "dev",
                    )
                ),
            ),
            authInfo.authType,
            tasksService = tasksService,
        )
    }
}
