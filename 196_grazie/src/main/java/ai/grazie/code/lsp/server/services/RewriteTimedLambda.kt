/*
 * Resolves the rewrite request's URI to a file, then runs the streaming rewrite through the
 * service logger's withTimer under the label "rewrite".
 */
package ai.grazie.code.lsp.server.services

import ai.grazie.code.features.code.CodeRewriteFeature
import ai.grazie.code.lsp.server.features.CodeRewriteParams

import kotlinx.coroutines.CoroutineScope

import java.io.File

internal class RewriteTimedLambda(private val params: CodeRewriteParams,
                         private val codeRewriteFeature: CodeRewriteFeature<File, File>,
                         private val service: CodeEngineCodeService,
                         private val uuidAsString: String) : suspend CoroutineScope.() -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // The URI is resolved before the timed call, so RewriteStreamLambda receives a File rather
    // than a URI.
    val targetFile = CodeEngineTextDocumentService.resolveAsURItoFile(params.uri)
    CodeEngineCodeService.logger.withTimer({ "rewrite" }, RewriteStreamLambda(codeRewriteFeature, params, targetFile, service, uuidAsString))
  }
}
