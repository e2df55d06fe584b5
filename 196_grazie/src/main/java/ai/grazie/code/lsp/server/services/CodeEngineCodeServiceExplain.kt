/*
 * Handles an explain request by resolving the request URI to a file, then building and running a
 * fresh explain block for that file inside the service logger's withTimer call.
 */
package ai.grazie.code.lsp.server.services

import ai.grazie.code.features.code.CodeExplainFeature
import ai.grazie.code.lsp.server.features.CodeExplainParams
import java.io.File

internal class CodeEngineCodeServiceExplain(
    private val params: CodeExplainParams,
    private val codeExplainFeature: CodeExplainFeature<File, File>,
    private val service: CodeEngineCodeService,
    private val uuidAsString: String,
) {
    suspend operator fun invoke() {
        // Resolution happens outside the withTimer lambda, so only the block's work runs inside
        // it.
        val targetFile = CodeEngineTextDocumentService.resolveAsURItoFile(params.uri)
        CodeEngineCodeService.logger.withTimer(CodeEngineCodeServiceExplainTimerName) {
            CodeEngineCodeServiceExplainBlock(
                codeExplainFeature,
                targetFile,
                service,
                params,
                uuidAsString
            )()
        }
    }
}
