/*
 * Builds a language server that hands all its services the same Clients object and, for the vcs,
 * chat, code, data and cancellation services, the same CancellableCoroutineManager. connect passes
 * the LSP client to the services that talk back to it. initialize fills in the advertised
 * capabilities, creates one service per supported language, indexes each workspace folder and
 * returns the capabilities. The @JsonDelegate getters let lsp4j route this server's own request
 * groups to the matching service.
 */
package ai.grazie.code.lsp.server.server

import ai.grazie.code.lsp.server.Clients
import ai.grazie.code.lsp.server.features.CancellableCoroutineManager
import ai.grazie.code.lsp.server.features.CancellationHandler
import ai.grazie.code.lsp.server.features.ClientRequester
import ai.grazie.code.lsp.server.features.ConnectableChatService
import ai.grazie.code.lsp.server.features.CodeHandler
import ai.grazie.code.lsp.server.features.DataHandler
import ai.grazie.code.lsp.server.features.TextDocumentHandler
import ai.grazie.code.lsp.server.features.VcsHandler
import ai.grazie.code.lsp.server.services.CodeEngineCancellationService
import ai.grazie.code.lsp.server.services.CodeEngineChatService
import ai.grazie.code.lsp.server.services.CodeEngineClientService
import ai.grazie.code.lsp.server.services.CodeEngineCodeService
import ai.grazie.code.lsp.server.services.CodeEngineDataService
import ai.grazie.code.lsp.server.services.CodeEngineTextDocumentService
import ai.grazie.code.lsp.server.services.CodeEngineVcsService
import ai.grazie.code.lsp.server.services.CodeEngineWorkspaceService
import ai.grazie.code.lsp.server.services.LanguageService
import ai.grazie.model.task.SuspendableTasksService
import org.eclipse.lsp4j.DocumentSymbolOptions
import org.eclipse.lsp4j.InitializeParams
import org.eclipse.lsp4j.InitializeResult
import org.eclipse.lsp4j.ServerCapabilities
import org.eclipse.lsp4j.TextDocumentSyncKind
import org.eclipse.lsp4j.jsonrpc.Endpoint
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.jsonrpc.services.JsonDelegate
import org.eclipse.lsp4j.services.LanguageClient
import java.util.concurrent.CompletableFuture

/**
 * Constructor defaults build each service from the clients value created just above. Passing a
 * different clients object does not rebuild the other services, so they keep the one they were
 * given.
 */
open class LanguageServer(
    jwtTokenProvider: JwtTokenProvider = EnvironmentJwtTokenProvider,
    tasksService: SuspendableTasksService? = null,
    // Facilities accessible by services
    private val clients: Clients = Clients(jwtTokenProvider, tasksService),
    // LSP Text Document Service
    private val textDocumentService: CodeEngineTextDocumentService = CodeEngineTextDocumentService(),
    // LSP Workspace Service
    private val workspaceService: CodeEngineWorkspaceService = CodeEngineWorkspaceService,
    // Own services
    private val vcsService: CodeEngineVcsService = CodeEngineVcsService(clients, CancellableCoroutineManager),
    private val chatService: CodeEngineChatService = CodeEngineChatService(clients, CancellableCoroutineManager),
    private val codeService: CodeEngineCodeService = CodeEngineCodeService(clients, CancellableCoroutineManager),
    private val dataService: CodeEngineDataService = CodeEngineDataService(clients, CancellableCoroutineManager),
    internal val clientService: CodeEngineClientService = CodeEngineClientService(),
    private val cancellationService: CodeEngineCancellationService = CodeEngineCancellationService(CancellableCoroutineManager),
) : org.eclipse.lsp4j.services.LanguageServer {

    /**
     * Stays null until connect is called.
     */
    protected var client: LanguageClient? = null
    /**
     * initialize returns this same object after setDefaultServerCapabilities has changed it, so an
     * override that adds settings is carried into the result.
     */
    protected open val capabilities: ServerCapabilities = ServerCapabilities()

    fun connect(client: LanguageClient) {
        this.client = client
        // Only an Endpoint can send arbitrary JSON-RPC requests, so the client service is
        // connected only when the client also has that type.
        if (client is Endpoint) {
            clientService.connect(client)
        }
        // The chat and code services also get this server as a second argument.
        chatService.connect(client, this)
        vcsService.connect(client)
        codeService.connect(client, this)
        dataService.connect(client)
    }

    override fun initialize(params: InitializeParams): CompletableFuture<InitializeResult> {
        // Capabilities are set and language services registered before any folder is indexed.
        setDefaultServerCapabilities()
        initializeLanguageServices()
        // When the client sends no workspace folders, nothing is indexed and the workspace service
        // gets an empty list.
        params.workspaceFolders?.forEach { textDocumentService.buildSymbolIndex(it) }
        workspaceService.setWorkspaceFolders(params.workspaceFolders ?: emptyList())
        return CompletableFuture.completedFuture(InitializeResult(capabilities))
    }

    protected open fun setDefaultServerCapabilities() {
        // The experimental map tells clients that the custom vcs and chat services are present.
        capabilities.experimental = mapOf("vcsService" to true, "chatService" to true)
        // Document symbols are offered with work-done progress, and incremental sync means the
        // client sends only the changed ranges.
        capabilities.setDocumentSymbolProvider(Either.forRight(DocumentSymbolOptions().apply { workDoneProgress = true }))
        capabilities.setDefinitionProvider(Either.forLeft(true))
        capabilities.setTextDocumentSync(Either.forLeft(TextDocumentSyncKind.Incremental))
    }

    protected fun initializeLanguageServices() {
        // Each language gets a single service instance, which is registered with both the text
        // document service and the code service.
        LanguageService.supportedLanguages.languages.forEach { language ->
            val languageService = LanguageService.createService(clients, language)
            textDocumentService.addLanguageService(language, languageService)
            codeService.addLanguageService(language, languageService)
        }
    }

    /**
     * Shutdown completes at once with null and releases nothing, and exit does nothing.
     */
    override fun shutdown(): CompletableFuture<Any?> = CompletableFuture.completedFuture(null)

    override fun exit() {
    }

    override fun getTextDocumentService(): CodeEngineTextDocumentService = textDocumentService

    /**
     * The own requests of the same text document service, e.g. textDocument/isAtCompletablePosition.
     */
    @JsonDelegate
    fun getTextDocumentHandler(): TextDocumentHandler = textDocumentService

    override fun getWorkspaceService(): CodeEngineWorkspaceService = workspaceService

    @JsonDelegate
    fun getVcsService(): VcsHandler = vcsService

    @JsonDelegate
    fun getChatService(): ConnectableChatService = chatService

    @JsonDelegate
    fun getCodeService(): CodeHandler = codeService

    @JsonDelegate
    fun getDataService(): DataHandler = dataService

    @JsonDelegate
    fun getCancellationService(): CancellationHandler = cancellationService

    /**
     * The client service is exposed as well as connected, so its own JSON-RPC methods are routed
     * to it too.
     */
    @JsonDelegate
    fun getClientService(): ClientRequester = clientService
}
