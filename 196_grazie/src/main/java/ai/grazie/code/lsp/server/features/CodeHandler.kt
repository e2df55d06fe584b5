/*
 * Declares the code-assistance JSON-RPC requests under the code/ segment. document answers with a
 * CodeDocumentResponse, while the other five return a BaseStreamingResponse that may be null.
 */
package ai.grazie.code.lsp.server.features

import org.eclipse.lsp4j.jsonrpc.services.JsonRequest
import org.eclipse.lsp4j.jsonrpc.services.JsonSegment
import java.util.concurrent.CompletableFuture

@JsonSegment("code")
interface CodeHandler {
  @JsonRequest("document")
  fun document(params: CodeDocumentParams): CompletableFuture<CodeDocumentResponse>

  /**
   * Because the streaming result is nullable, an implementation may complete the future with null
   * instead of a response.
   */
  @JsonRequest("rewrite")
  fun rewrite(params: CodeRewriteParams): CompletableFuture<BaseStreamingResponse?>

  @JsonRequest("findErrors")
  fun findErrors(params: CodeFindErrorsParams): CompletableFuture<BaseStreamingResponse?>

  @JsonRequest("generate")
  fun generate(params: CodeGenerateParams): CompletableFuture<BaseStreamingResponse?>

  @JsonRequest("explain")
  fun explain(params: CodeExplainParams): CompletableFuture<BaseStreamingResponse?>

  @JsonRequest("convertSnippet")
  fun convertSnippet(params: CodeConvertSnippetParams): CompletableFuture<BaseStreamingResponse?>
}
