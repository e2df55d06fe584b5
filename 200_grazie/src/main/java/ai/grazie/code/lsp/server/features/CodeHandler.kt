/*
 * Declares custom JSON-RPC requests for code actions. document returns one complete response,
 * while the other requests return a streaming-response handle.
 */
package ai.grazie.code.lsp.server.features

import ai.grazie.code.files.model.Language
import ai.grazie.code.lsp.server.services.LanguageService
import java.util.concurrent.CompletableFuture
import org.eclipse.lsp4j.jsonrpc.services.JsonRequest
import org.eclipse.lsp4j.jsonrpc.services.JsonSegment

/**
 * The segment prefixes each request name, so rewrite is exposed as code/rewrite.
 */
@JsonSegment("code")
interface CodeHandler {
    @JsonRequest("document")
    fun document(params: CodeDocumentParams): CompletableFuture<CodeDocumentResponse>

    @JsonRequest("rewrite")
    fun rewrite(params: CodeRewriteParams): CompletableFuture<BaseStreamingResponse>

    @JsonRequest("findErrors")
    fun findErrors(params: CodeFindErrorsParams): CompletableFuture<BaseStreamingResponse>

    @JsonRequest("generate")
    fun generate(params: CodeGenerateParams): CompletableFuture<BaseStreamingResponse>

    @JsonRequest("explain")
    fun explain(params: CodeExplainParams): CompletableFuture<BaseStreamingResponse>

    @JsonRequest("convertSnippet")
    fun convertSnippet(params: CodeConvertSnippetParams): CompletableFuture<BaseStreamingResponse>

    /**
     * Without a JsonRequest annotation, this method is not exposed over JSON-RPC and only serves
     * local registration.
     */
    fun addLanguageService(language: Language, service: LanguageService)
}
