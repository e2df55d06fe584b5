/*
 * Builds one CIO-backed Ktor HTTP client with timeout, auth-info and response-debug plugins, wraps
 * it for JSON and Grazie use, and hands that single wrapped client to five service clients. All
 * five share the same engine, plugins, auth provider, server provider and optional tasks service,
 * so a change to the plugin setup reaches every client.
 */
package ai.grazie.code.lsp.server

import ai.grazie.client.ktor.GrazieKtorHTTPClient
import ai.grazie.code.lsp.server.server.AuthInfoProvider
import ai.grazie.code.lsp.server.server.GrazieServerProvider
import ai.grazie.model.task.SuspendableTasksService
import ai.grazie.utils.http.DefaultHttpClientRequestSetup
import ai.grazie.utils.http.JsonKtorHTTPClient
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpTimeout

internal class Clients(
    val authInfoProvider: AuthInfoProvider,
    val grazieServerProvider: GrazieServerProvider,
    tasksService: SuspendableTasksService? = null,
) {
    private val httpClientWithHeaderPlugin = HttpClient(CIO) {
        install(HttpTimeout) {
            httpTimeoutConfig()
        }
        install(authInfoPlugin) {
            // The qualifier is needed because inside this block a bare authInfoProvider refers to
            // the plugin's config property, not the constructor value.
            this.authInfoProvider = this@Clients.authInfoProvider
        }
        install(responseDebugPlugin)
    }
    private val grazieKtorHTTPClientWithHeaderPlugin = GrazieKtorHTTPClient(
        JsonKtorHTTPClient(httpClientWithHeaderPlugin, DefaultHttpClientRequestSetup)
    )

    /**
     * Property initializers run top to bottom, so the service clients must stay below the wrapped
     * client they receive.
     */
    val completionClient = CompletionClient(grazieKtorHTTPClientWithHeaderPlugin, authInfoProvider, grazieServerProvider, tasksService)
    val vcsClient = VcsClient(grazieKtorHTTPClientWithHeaderPlugin, authInfoProvider, grazieServerProvider, tasksService)
    val chatClient = ChatClient(grazieKtorHTTPClientWithHeaderPlugin, authInfoProvider, grazieServerProvider, tasksService)
    val codeClient = CodeClient(grazieKtorHTTPClientWithHeaderPlugin, authInfoProvider, grazieServerProvider, tasksService)
    val dataClient = DataClient(grazieKtorHTTPClientWithHeaderPlugin, authInfoProvider, grazieServerProvider, tasksService)
}
