/*
 * Serves the code-assistance requests (document, rewrite, find errors, generate, explain, convert
 * snippet) by handing each one to a feature object built from the current code client. The six
 * features are rebuilt at construction and again on every token event. While no provider is
 * available they are all null, and each request then returns a failed future with "Unauthorized".
 * A request makes a random UUID, launches a cancellable coroutine keyed by it that streams results
 * to the connected client, and for five of the six requests returns that UUID string at once. The
 * document request instead returns whatever the registered language service's documentation
 * handler produces, so services must be registered before document is called.
 */
package ai.grazie.code.lsp.server.services

import ai.grazie.code.features.code.CodeConvertSnippetFeature
import ai.grazie.code.features.code.CodeDocumentFeature
import ai.grazie.code.features.code.CodeExplainFeature
import ai.grazie.code.features.code.CodeFindErrorsFeature
import ai.grazie.code.features.code.CodeGenerateFeature
import ai.grazie.code.features.code.CodeRewriteFeature
import ai.grazie.code.files.jvm.JVMLanguageProvider
import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.toOffset
import ai.grazie.code.lsp.server.Clients
import ai.grazie.code.lsp.server.features.BaseStreamingResponse
import ai.grazie.code.lsp.server.features.CancellableCoroutineManager
import ai.grazie.code.lsp.server.features.CodeConvertSnippetParams
import ai.grazie.code.lsp.server.features.CodeDocumentParams
import ai.grazie.code.lsp.server.features.CodeDocumentResponse
import ai.grazie.code.lsp.server.features.CodeExplainParams
import ai.grazie.code.lsp.server.features.CodeFindErrorsParams
import ai.grazie.code.lsp.server.features.CodeGenerateParams
import ai.grazie.code.lsp.server.features.CodeHandler
import ai.grazie.code.lsp.server.features.CodeRewriteParams
import ai.grazie.code.lsp.server.features.LSPDocumentProvider
import ai.grazie.code.lsp.server.features.withFailedFutureErrorHandling
import ai.grazie.text.TextRange
import ai.grazie.utils.mpp.LoggerFactory

import java.io.File
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletableFuture.completedFuture
import java.util.concurrent.CompletableFuture.failedFuture

import kotlinx.coroutines.runBlocking

import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.services.LanguageClient

class CodeEngineCodeService(private val clients: Clients, private val coroutineManager: CancellableCoroutineManager) : CodeHandler {
    /**
     * Method name sent with each streamed chunk; ConvertSnippetStream reads it through the service
     * reference.
     */
    internal val streamingMethod = "code/messageChunk"

    /**
     * Null means the last rebuild found no code provider; every handler checks its feature before
     * doing any work.
     */
    private var codeDocumentFeature: CodeDocumentFeature<File, File>? = null
    private var codeRewriteFeature: CodeRewriteFeature<File, File>? = null
    private var codeFindErrorsFeature: CodeFindErrorsFeature<File, File>? = null
    private var codeGenerateFeature: CodeGenerateFeature<File, File>? = null
    private var codeExplainFeature: CodeExplainFeature<File, File>? = null
    private var codeConvertSnippetFeature: CodeConvertSnippetFeature? = null

    /**
     * Must be set through connect before any stream sends to it, because reading an unset lateinit
     * property throws.
     */
    lateinit var client: LanguageClient

    /**
     * One service per language; registering the same language again replaces the earlier service.
     */
    private val languageServices = mutableMapOf<Language, LanguageService>()

    /**
     * All six fields are assigned together from a single provider lookup, and each feature gets
     * the result of its own tasksWithStreamData call.
     */
    private fun tryCreateFeatures() {
        val provider = clients.codeClient.get()
        if (provider != null) {
            codeDocumentFeature = CodeDocumentFeature(LSPDocumentProvider, JVMLanguageProvider, provider.tasksWithStreamData())
            codeRewriteFeature = CodeRewriteFeature(LSPDocumentProvider, JVMLanguageProvider, provider.tasksWithStreamData())
            codeFindErrorsFeature = CodeFindErrorsFeature(LSPDocumentProvider, JVMLanguageProvider, provider.tasksWithStreamData())
            codeGenerateFeature = CodeGenerateFeature(LSPDocumentProvider, JVMLanguageProvider, provider.tasksWithStreamData())
            codeExplainFeature = CodeExplainFeature(LSPDocumentProvider, JVMLanguageProvider, provider.tasksWithStreamData())
            codeConvertSnippetFeature = CodeConvertSnippetFeature(provider.tasksWithStreamData())
        } else {
            codeDocumentFeature = null
            codeRewriteFeature = null
            codeFindErrorsFeature = null
            codeGenerateFeature = null
            codeExplainFeature = null
            codeConvertSnippetFeature = null
        }
    }

    init {
        // Builds the features immediately, so requests already work if a provider exists before
        // any token event arrives.
        tryCreateFeatures()
        // Rebuild the features whenever a new token arrives
        clients.jwtTokenProvider.subscribe { tryCreateFeatures() }
    }

    fun connect(client: LanguageClient) {
        this.client = client
    }

    fun addLanguageService(language: Language, service: LanguageService) {
        languageServices[language] = service
    }

    override fun document(params: CodeDocumentParams): CompletableFuture<CodeDocumentResponse> =
        withFailedFutureErrorHandling {
            // Copies the field into a local, because the token subscription may reassign it while
            // the request runs; the local gives a non-null smart cast and keeps the whole request
            // on one feature instance.
            val codeDocumentFeature = codeDocumentFeature
                ?: return@withFailedFutureErrorHandling failedFuture(Exception(UNAUTHORIZED_MESSAGE))

            val uuid = UUID.randomUUID()
            val uuidAsString = uuid.toString()

            // runBlocking blocks the calling thread until the suspending language detection
            // finishes.
            val language = runBlocking { params.detectDocumentLanguage() }

            // Both checks throw: the language must be in the supported set and must also have a
            // service registered through addLanguageService.
            if (language !in LanguageService.Companion.supportedLanguages) {
                throw IllegalArgumentException("Unsupported file type: ${params.uri}")
            }
            val languageService = languageServices[language] ?: throw IllegalStateException("No service for language: $language")
            // The same UUID string is given to the handler and used as the coroutine key, so the
            // id the handler returns can match the streamed chunks and the cancellation key.
            languageService.documentationSupportHandler.document(params, uuidAsString, handler = { targetFile, range, targetId ->
                coroutineManager.launchCancellable(uuid) {
                    documentStream(uuidAsString, codeDocumentFeature, targetFile, range, targetId)
                }
            })
        }

    override fun rewrite(params: CodeRewriteParams): CompletableFuture<BaseStreamingResponse> = withFailedFutureErrorHandling {
        val codeRewriteFeature = codeRewriteFeature ?: return@withFailedFutureErrorHandling failedFuture(Exception(UNAUTHORIZED_MESSAGE))

        val uuid = UUID.randomUUID()
        val uuidAsString = uuid.toString()

        // Launches before returning, so the id is live by the time the client receives it; results
        // arrive later as notifications rather than in the future.
        coroutineManager.launchCancellable(uuid) {
            rewriteStream(params, uuidAsString, codeRewriteFeature)
        }

        // Completes at once with only the stream id; every other LSP outcome of the request comes
        // through the streaming notifications.
        return@withFailedFutureErrorHandling completedFuture(BaseStreamingResponse(uuidAsString))
    }

    override fun findErrors(params: CodeFindErrorsParams): CompletableFuture<BaseStreamingResponse> = withFailedFutureErrorHandling {
        val codeFindErrorsFeature = codeFindErrorsFeature ?: return@withFailedFutureErrorHandling failedFuture(Exception(UNAUTHORIZED_MESSAGE))

        val uuid = UUID.randomUUID()
        val uuidAsString = uuid.toString()

        coroutineManager.launchCancellable(uuid) {
            findErrorsStream(params, uuidAsString, codeFindErrorsFeature)
        }

        return@withFailedFutureErrorHandling completedFuture(BaseStreamingResponse(uuidAsString))
    }

    override fun generate(params: CodeGenerateParams): CompletableFuture<BaseStreamingResponse> = withFailedFutureErrorHandling {
        val codeGenerateFeature = codeGenerateFeature ?: return@withFailedFutureErrorHandling failedFuture(Exception(UNAUTHORIZED_MESSAGE))

        val uuid = UUID.randomUUID()
        val uuidAsString = uuid.toString()

        coroutineManager.launchCancellable(uuid) {
            generateStream(params, uuidAsString, codeGenerateFeature)
        }

        return@withFailedFutureErrorHandling completedFuture(BaseStreamingResponse(uuidAsString))
    }

    override fun explain(params: CodeExplainParams): CompletableFuture<BaseStreamingResponse> = withFailedFutureErrorHandling {
        val codeExplainFeature = codeExplainFeature ?: return@withFailedFutureErrorHandling failedFuture(Exception(UNAUTHORIZED_MESSAGE))

        val uuid = UUID.randomUUID()
        val uuidAsString = uuid.toString()

        coroutineManager.launchCancellable(uuid) {
            explainStream(params, uuidAsString, codeExplainFeature)
        }

        return@withFailedFutureErrorHandling completedFuture(BaseStreamingResponse(uuidAsString))
    }

    /**
     * Unlike the other features, this one is built without document or language providers, so it
     * does not need a document URI or language detection.
     */
    override fun convertSnippet(params: CodeConvertSnippetParams): CompletableFuture<BaseStreamingResponse> =
        withFailedFutureErrorHandling {
            val codeConvertSnippetFeature = codeConvertSnippetFeature
                ?: return@withFailedFutureErrorHandling failedFuture(Exception(UNAUTHORIZED_MESSAGE))

            val uuid = UUID.randomUUID()
            val uuidAsString = uuid.toString()

            coroutineManager.launchCancellable(uuid) {
                convertSnippetStream(uuidAsString, codeConvertSnippetFeature, params)
            }

            return@withFailedFutureErrorHandling completedFuture(BaseStreamingResponse(uuidAsString))
        }

    internal fun Range.toCETextRange(content: CharSequence): TextRange {
        return with(CodeEngineTextDocumentService) {
            val start = start.toDocumentPosition().toOffset(content)
            val end = end.toDocumentPosition().toOffset(content)

            TextRange(start, end)
        }
    }

    companion object {
        /**
         * Message used for every failed future returned when a feature is null.
         */
        private const val UNAUTHORIZED_MESSAGE = "Unauthorized"

        private val logger = LoggerFactory.create(CodeEngineCodeService::class)
    }
}
