/*
 * Builds one Ktor HTTP client with timeout, auth-info and response-debug plugins, then wraps it in
 * two LspGrazieClientBase instances. The two instances share the client, both providers, app
 * version, app name and the optional tasks service, and differ only in agent name. Getters expose
 * the providers and both clients.
 */
package ai.grazie.code.lsp.server

import ai.grazie.client.ktor.GrazieKtorHTTPClient
import ai.grazie.code.lsp.server.server.AuthInfoProvider
import ai.grazie.code.lsp.server.server.GrazieServerProvider
import ai.grazie.model.task.SuspendableTasksService
import io.ktor.client.plugins.HttpTimeout

class Clients(
    private val authInfoProvider: AuthInfoProvider,
    private val grazieServerProvider: GrazieServerProvider,
    private val appVersion: String,
    private val appName: String,
    private val featuresAgentName: String,
    private val agentsAgentName: String,
    tasksService: SuspendableTasksService? = null
) {
    private val grazieKtorHTTPClientWithHeaderPlugin: GrazieKtorHTTPClient = GrazieKtorHTTPClient.Client.default {
        // The provider is copied into a local first, because inside the install block below
        // `this.authInfoProvider` names the plugin's setting rather than this class's field.
        val provider = getAuthInfoProvider()
        install(HttpTimeout) {
            httpTimeoutConfig()
        }
        install(authInfoPlugin) {
            this.authInfoProvider = provider
        }
        install(responseDebugPlugin)
    }

    private val featuresClient: LspGrazieClientBase = object : LspGrazieClientBase(
        grazieKtorHTTPClientWithHeaderPlugin,
        authInfoProvider,
        grazieServerProvider
    ) {
        // Null when no tasks service was passed to the constructor.
        override val tasks: SuspendableTasksService? = tasksService
        override val appVersion: String = this@Clients.appVersion
        override val appName: String = this@Clients.appName
        override val agentName: String = this@Clients.featuresAgentName
    }

    /**
     * Same setup as featuresClient except that agentsAgentName is used as the agent name.
     */
    private val agentsClient: LspGrazieClientBase = object : LspGrazieClientBase(
        grazieKtorHTTPClientWithHeaderPlugin,
        authInfoProvider,
        grazieServerProvider
    ) {
        override val tasks: SuspendableTasksService? = tasksService
        override val appVersion: String = this@Clients.appVersion
        override val appName: String = this@Clients.appName
        override val agentName: String = this@Clients.agentsAgentName
    }

    fun getAuthInfoProvider() = authInfoProvider

    fun getGrazieServerProvider() = grazieServerProvider

    fun getFeaturesClient() = featuresClient

    fun getAgentsClient() = agentsClient
}
