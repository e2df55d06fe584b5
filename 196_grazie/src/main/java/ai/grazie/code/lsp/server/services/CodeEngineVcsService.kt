/*
 * Generates commit messages for the language server. It builds a VcsGenerateCommitMessageFeature
 * from the VCS client when one is available, and rebuilds it each time the JWT token provider
 * notifies its subscribers. generateCommitMessage answers at once with a fresh UUID. A coroutine
 * launched under that UUID then streams the generated text to the connected client as
 * "vcs/messageChunk" notifications. connect must run before a stream starts, because the coroutine
 * reads the lateinit client.
 */
package ai.grazie.code.lsp.server.services

import ai.grazie.code.features.vcs.VcsGenerateCommitMessageFeature
import ai.grazie.code.lsp.server.Clients
import ai.grazie.code.lsp.server.features.BaseStreamingResponse
import ai.grazie.code.lsp.server.features.CancellableCoroutineManager
import ai.grazie.code.lsp.server.features.GenerateCommitMessageParams
import ai.grazie.code.lsp.server.features.VcsHandler
import ai.grazie.code.lsp.server.features.stringStreamToClient
import ai.grazie.code.lsp.server.runWithToken
import ai.grazie.code.lsp.server.services.CodeEngineTextDocumentService.Companion.resolveAsURItoFile
import ai.grazie.code.vcs.jvm.JVMGitDiffProvider
import ai.grazie.utils.mpp.LoggerFactory

import java.io.File
import java.util.UUID
import java.util.concurrent.CompletableFuture

import org.eclipse.lsp4j.services.LanguageClient

class CodeEngineVcsService(private val clients: Clients, private val coroutineManager: CancellableCoroutineManager) :
    VcsHandler {
    val streamingMethod = "vcs/messageChunk"
    /**
     * Stays null while vcsClient yields nothing, and generateCommitMessage fails with
     * "Unauthorized" as long as it is null.
     */
    private var commitMessageFeature: VcsGenerateCommitMessageFeature<File, String>? = null

    init {
        tryCreateFeatures()
        clients.jwtTokenProvider.subscribe { tryCreateFeatures() }
    }

    companion object {
        private val logger = LoggerFactory.create(CodeEngineVcsService::class.qualifiedName!!)
    }

    private fun tryCreateFeatures() {
        // A null from vcsClient.get() sets the feature back to null, so a token change can switch
        // generation off as well as on.
        this.commitMessageFeature = clients.vcsClient.get()?.let {
            VcsGenerateCommitMessageFeature(JVMGitDiffProvider, it.tasksWithStreamData())
        }
    }

    /**
     * Reading this before connect throws UninitializedPropertyAccessException inside the launched
     * coroutine, not in generateCommitMessage.
     */
    lateinit var client: LanguageClient

    fun connect(client: LanguageClient) {
        this.client = client
    }

    override fun generateCommitMessage(params: GenerateCommitMessageParams): CompletableFuture<BaseStreamingResponse> {
        // The local copy pins the feature seen at call time, so the coroutine is unaffected if a
        // later token change replaces or clears the field.
        val commitMessageFeature = commitMessageFeature
            ?: return CompletableFuture.failedFuture(Exception("Unauthorized"))
        val uuid = UUID.randomUUID()
        val uuidAsString = uuid.toString()

        // The same UUID keys the coroutine in the manager and tags every streamed chunk sent to
        // the client.
        coroutineManager.launchCancellable(uuid) {
            clients.jwtTokenProvider.runWithToken(this) {
                logger.withTimer({ "VCS Generate Commit Message" }) {
                    commitMessageFeature.generate(
                        params.modifiedGitRepos.map { it.resolveAsURItoFile() },
                        emptyList(),
                        true
                    ).stringStreamToClient(uuidAsString, streamingMethod, client)
                }
            }
        }

        // The returned future completes before any text is generated and carries only the stream
        // id.
        return CompletableFuture.completedFuture(BaseStreamingResponse(uuidAsString))
    }
}
