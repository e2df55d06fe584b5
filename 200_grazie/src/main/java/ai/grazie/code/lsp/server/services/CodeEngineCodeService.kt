/*
 * Serves the code-assist requests of the language server (documentation, rewrite, find errors,
 * generate, explain and snippet conversion) by handing each one to a feature object and streaming
 * that feature's text output to the LSP client. The feature objects are built from the code client
 * whenever one is available and rebuilt on every token change; while none is available, each
 * request fails with "Unauthorized". Each request gets a fresh UUID that serves as both the
 * cancellation key in the coroutine manager and the stream id. Apart from document, every handler
 * returns that id at once while a coroutine sends chunks as code/messageChunk notifications.
 * connect must run before any request's work reaches the client.
 */
package ai.grazie.code.lsp.server.services

import ai.grazie.code.features.code.CodeConvertSnippetFeature
import ai.grazie.code.features.code.CodeExplainFeature
import ai.grazie.code.features.code.CodeFindErrorsFeature
import ai.grazie.code.features.code.CodeGenerateFeature
import ai.grazie.code.features.code.CodeRewriteFeature
import ai.grazie.code.features.code.FleetGenerateDocumentationFeature
import ai.grazie.code.files.jvm.JVMLanguageProvider
import ai.grazie.code.files.model.Documents
import ai.grazie.code.files.model.Language
import ai.grazie.code.lsp.server.Clients
import ai.grazie.code.lsp.server.features.BaseStreamingResponse
import ai.grazie.code.lsp.server.features.CancellableCoroutineManager
import ai.grazie.code.lsp.server.features.CodeConvertSnippetParams
import ai.grazie.code.lsp.server.features.CodeDocumentParams
import ai.grazie.code.lsp.server.features.CodeDocumentResponse
import ai.grazie.code.lsp.server.features.CodeExplainParams
import ai.grazie.code.lsp.server.features.CodeFindErrorsParams
import ai.grazie.code.lsp.server.features.CodeGenerateParams
import ai.grazie.code.lsp.server.features.CodeRewriteParams
import ai.grazie.code.lsp.server.features.CodeHandler
import ai.grazie.code.lsp.server.features.LSPDocumentProvider
import ai.grazie.code.lsp.server.features.charsByPath
import ai.grazie.code.lsp.server.features.stringStreamToClient
import ai.grazie.code.lsp.server.features.withStreamingErrorHandling
import ai.grazie.code.lsp.server.server.LanguageServer
import ai.grazie.code.lsp.server.services.CodeEngineTextDocumentService.Companion.toDocumentPosition
import ai.grazie.text.TextRange
import ai.grazie.utils.mpp.LoggerFactory

import java.nio.file.Path
import java.util.LinkedHashMap
import java.util.UUID
import java.util.concurrent.CompletableFuture

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.runBlocking

import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.services.LanguageClient

/**
 * clients supplies both the code client and the token provider; coroutineManager runs the
 * per-request jobs and cancels them by their UUID.
 */
class CodeEngineCodeService(
    private val clients: Clients,
    private val coroutineManager: CancellableCoroutineManager
) : CodeHandler {

    companion object {
        /**
         * Used by withTimer to time each streamed request except document.
         */
        private val logger = LoggerFactory.create(CodeEngineCodeService::class.qualifiedName!!)
    }

    /**
     * Notification method used to stream response chunks to the client
     */
    private val streamingMethod = "code/messageChunk"

    /**
     * Each feature field is null until tryCreateFeatures finds a code client. Each handler reads
     * its field once into a local, so a rebuild during a request does not swap the instance that
     * request uses.
     */
    private var codeDocumentFeature: FleetGenerateDocumentationFeature<Path, Path>? = null
    private var codeRewriteFeature: CodeRewriteFeature<Path, Path>? = null
    private var codeFindErrorsFeature: CodeFindErrorsFeature<Path, Path>? = null
    private var codeGenerateFeature: CodeGenerateFeature<Path, Path>? = null
    private var codeExplainFeature: CodeExplainFeature<Path, Path>? = null
    /**
     * Built from the task client alone, without document or language providers, because it
     * converts a raw snippet string rather than a range of a file.
     */
    private var codeConvertSnippetFeature: CodeConvertSnippetFeature? = null

    /**
     * Set by connect; a request whose coroutine reaches client before connect has run throws
     * UninitializedPropertyAccessException there.
     */
    private lateinit var client: LanguageClient

    /**
     * Keyed by Language. addLanguageService overwrites an earlier entry for the same language, and
     * document looks its service up here.
     */
    private val languageServices: MutableMap<Language, LanguageService> = LinkedHashMap()

    /**
     * Builds all six features from the current code client, or clears all six when there is none,
     * so after each run the fields are either all set or all null.
     */
    private fun tryCreateFeatures() {
        val client = clients.codeClient.get()
        if (client != null) {
            codeDocumentFeature = FleetGenerateDocumentationFeature(
                LSPDocumentProvider,
                JVMLanguageProvider,
                client.tasksWithStreamData()
            )
            codeRewriteFeature = CodeRewriteFeature(
                LSPDocumentProvider,
                JVMLanguageProvider,
                client.tasksWithStreamData()
            )
            codeFindErrorsFeature = CodeFindErrorsFeature(
                LSPDocumentProvider,
                JVMLanguageProvider,
                client.tasksWithStreamData()
            )
            codeGenerateFeature = CodeGenerateFeature(
                LSPDocumentProvider,
                JVMLanguageProvider,
                client.tasksWithStreamData()
            )
            codeExplainFeature = CodeExplainFeature(
                LSPDocumentProvider,
                JVMLanguageProvider,
                client.tasksWithStreamData()
            )
            // tasksWithStreamData is called once per feature, so each feature gets its own result
            // from it.
            codeConvertSnippetFeature = CodeConvertSnippetFeature(client.tasksWithStreamData())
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
        // Runs once at construction, so requests can be served before the first token change
        // arrives.
        tryCreateFeatures()
        // A change of token rebuilds the features. Requests already running keep the instances they
        // captured.
        clients.jwtTokenProvider.subscribe { tryCreateFeatures() }
    }

    fun connect(client: LanguageClient, server: LanguageServer?) {
        this.client = client
    }

    fun addLanguageService(language: Language, service: LanguageService) {
        // Must happen before a document request for that language, or that request fails at the
        // lookup below.
        languageServices[language] = service
    }

    override fun document(params: CodeDocumentParams): CompletableFuture<CodeDocumentResponse> {
        // Reading the field once into a local also gives the lambda below, which may run later, a
        // fixed non-null feature.
        val codeDocumentFeature = codeDocumentFeature
            ?: return CompletableFuture.failedFuture(Exception("Unauthorized"))

        val uuid = UUID.randomUUID()
        val uuidAsString = uuid.toString()

        // Blocks the calling thread until the document's language is found; the result picks the
        // language service.
        val language = runBlocking { DocumentLanguageLookup(params)() }

        // An unsupported language throws here, synchronously, instead of returning a failed future
        // as the Unauthorized case does.
        if (language !in LanguageService.supportedLanguages) {
            throw IllegalArgumentException("Unsupported file type: ${params.uri}")
        }

        // A supported language with no registered service fails with the IllegalStateException
        // that error throws.
        val service = languageServices[language] ?: error("No service for language: $language")
        // The language service chooses the target file, the range and the id, and calls this
        // lambda to start streaming; its returned future is what the caller receives.
        return service.documentationSupportHandler.document(params, uuidAsString) { targetFile: Path, range: TextRange, id: String? ->
            coroutineManager.launchCancellable(uuid) {
                client.withStreamingErrorHandling(uuidAsString, streamingMethod) {
                    val stream = codeDocumentFeature.generate(targetFile, range, id)
                    stream.stringStreamToClient(uuidAsString, streamingMethod, client, false)
                }
            }
        }
    }

    override fun rewrite(params: CodeRewriteParams): CompletableFuture<BaseStreamingResponse?> {
        val codeRewriteFeature = codeRewriteFeature
            ?: return CompletableFuture.failedFuture(Exception("Unauthorized"))

        val uuid = UUID.randomUUID()
        val uuidAsString = uuid.toString()

        // The work runs in a cancellable coroutine, so the method returns before any chunk is
        // produced.
        coroutineManager.launchCancellable(uuid) {
            // Resolved outside the streaming error wrapper, so that wrapper covers only the offset
            // conversion and the generation.
            val targetFile = CodeEngineTextDocumentService.resolveAsURItoPath(params.uri)

            logger.withTimer({ "Code rewrite" }) {
                client.withStreamingErrorHandling(uuidAsString, streamingMethod) {
                    val instructions = params.instructions
                    // The LSP start and end positions become character offsets into the file's
                    // text as LSPDocumentProvider holds it.
                    val range = params.selectedRange.toCETextRange(LSPDocumentProvider.charsByPath(targetFile))
                    val stream = codeRewriteFeature.generate(instructions, targetFile, range)
                    stream.stringStreamToClient(uuidAsString, streamingMethod, client, false)
                }
            }
        }
        // The caller gets only the stream id here; the results arrive as code/messageChunk
        // notifications tagged with it.
        return CompletableFuture.completedFuture(BaseStreamingResponse(uuidAsString))
    }

    override fun findErrors(params: CodeFindErrorsParams): CompletableFuture<BaseStreamingResponse?> {
        val codeFindErrorsFeature = codeFindErrorsFeature
            ?: return CompletableFuture.failedFuture(Exception("Unauthorized"))

        val uuid = UUID.randomUUID()
        val uuidAsString = uuid.toString()

        // Same pattern as rewrite, but with no user instructions: only the file and the selected
        // range go to the feature.
        coroutineManager.launchCancellable(uuid) {
            val targetFile = CodeEngineTextDocumentService.resolveAsURItoPath(params.uri)
            logger.withTimer({ "Code find errors" }) {
                client.withStreamingErrorHandling(uuidAsString, streamingMethod) {
                    val range = params.selectedRange.toCETextRange(LSPDocumentProvider.charsByPath(targetFile))
                    val stream = codeFindErrorsFeature.generate(targetFile, range)
                    stream.stringStreamToClient(uuidAsString, streamingMethod, client, false)
                }
            }
        }
        // Returned even if the coroutine later fails; failures reach the client through
        // withStreamingErrorHandling under the same id.
        return CompletableFuture.completedFuture(BaseStreamingResponse(uuidAsString))
    }

    override fun generate(params: CodeGenerateParams): CompletableFuture<BaseStreamingResponse?> {
        val codeGenerateFeature = codeGenerateFeature
            ?: return CompletableFuture.failedFuture(Exception("Unauthorized"))

        val uuid = UUID.randomUUID()
        val uuidAsString = uuid.toString()
        // Same launch-and-return pattern as rewrite, keyed by this request's UUID.
        coroutineManager.launchCancellable(uuid) {
            logger.withTimer({ "Code generate" }) {
                client.withStreamingErrorHandling(uuidAsString, streamingMethod) {
                    // Unlike in rewrite, find errors and explain, the path is resolved inside the
                    // error wrapper.
                    val targetFile = CodeEngineTextDocumentService.resolveAsURItoPath(params.uri)
                    // Generation needs a single insertion offset rather than a range, so only one
                    // position is converted.
                    val insertionPoint = Documents.toOffset(
                        params.insertionPoint.toDocumentPosition(),
                        LSPDocumentProvider.charsByPath(targetFile)
                    )
                    val instructions = params.instructions
                    val data = codeGenerateFeature.generate(instructions, targetFile, insertionPoint)
                    data.stringStreamToClient(uuidAsString, streamingMethod, client, false)
                }
            }
        }
        return CompletableFuture.completedFuture(BaseStreamingResponse(uuidAsString))
    }

    override fun explain(params: CodeExplainParams): CompletableFuture<BaseStreamingResponse?> {
        val codeExplainFeature = codeExplainFeature
            ?: return CompletableFuture.failedFuture(Exception("Unauthorized"))

        val uuid = UUID.randomUUID()
        val uuidAsString = uuid.toString()

        // The explain stream is sent to the client unchanged, without the indent trimming that
        // snippet conversion applies.
        coroutineManager.launchCancellable(uuid) {
            val targetFile = CodeEngineTextDocumentService.resolveAsURItoPath(params.uri)

            logger.withTimer({ "Code explain" }) {
                client.withStreamingErrorHandling(uuidAsString, streamingMethod) {
                    val range = params.selectedRange.toCETextRange(LSPDocumentProvider.charsByPath(targetFile))
                    val stream = codeExplainFeature.generate(targetFile, range)

                    stream.stringStreamToClient(uuidAsString, streamingMethod, client, false)
                }
            }
        }
        return CompletableFuture.completedFuture(BaseStreamingResponse(uuidAsString))
    }

    override fun convertSnippet(params: CodeConvertSnippetParams): CompletableFuture<BaseStreamingResponse?> {
        val codeConvertSnippetFeature = codeConvertSnippetFeature
            ?: return CompletableFuture.failedFuture(Exception("Unauthorized"))

        val uuid = UUID.randomUUID()
        val uuidAsString = uuid.toString()

        coroutineManager.launchCancellable(uuid) {
            logger.withTimer({ "Code convert snippet" }) {
                client.withStreamingErrorHandling(uuidAsString, streamingMethod) {
                    // The source language is always Language.unknown, and a target name that is
                    // not recognised also maps to Language.unknown.
                    val stream = codeConvertSnippetFeature.convert(Language.unknown, Language.findByNameOrUnknown(params.language), params.snippet)
                    // Leading whitespace of the reply is stripped before streaming; later chunks
                    // pass through as they are.
                    stream.trimStartingIndent().stringStreamToClient(uuidAsString, streamingMethod, client, false)
                }
            }
        }
        return CompletableFuture.completedFuture(BaseStreamingResponse(uuidAsString))
    }

    /**
     * Both ends are converted against the same content, so the resulting range is in offsets of
     * that one text.
     */
    private fun Range.toCETextRange(content: CharSequence): TextRange {
        val start = Documents.toOffset(this.start.toDocumentPosition(), content)
        val end = Documents.toOffset(this.end.toDocumentPosition(), content)
        return TextRange(start, end)
    }

    // Drops leading whitespace of the stream until the first non-blank chunk arrives
    private fun Flow<String>.trimStartingIndent(): Flow<String> = flow {
        // The flag is local to each collection, so every collector of the returned flow starts
        // trimming afresh.
        var started = false
        collect { chunk ->
            if (started) {
                emit(chunk)
            } else {
                // For example, the chunks "  ", "\n  fun" and " x" emit "fun" and then " x": the
                // first chunk is dropped whole, and whitespace inside later chunks is kept.
                val trimmed = chunk.trimStart()
                // A stream made only of blank chunks emits nothing at all.
                if (trimmed.isNotEmpty()) {
                    // Set only once, on the first chunk that is not blank; from then on every
                    // chunk is emitted untouched.
                    started = true
                    emit(trimmed)
                }
            }
        }
    }

}
