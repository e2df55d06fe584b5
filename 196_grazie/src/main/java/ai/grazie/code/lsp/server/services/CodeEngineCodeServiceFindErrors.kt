/*
 * Handles a find-errors request the same way as explain: it resolves the URI to a file, then
 * builds and runs a find-errors block inside the logger's withTimer call, labelled by
 * CodeEngineCodeServiceFindErrorsTimerName.
 */
package ai.grazie.code.lsp.server.services

import ai.grazie.code.features.code.CodeFindErrorsFeature
import ai.grazie.code.lsp.server.features.CodeFindErrorsParams
import java.io.File

internal class CodeEngineCodeServiceFindErrors(
    private val params: CodeFindErrorsParams,
    private val codeFindErrorsFeature: CodeFindErrorsFeature<File, File>,
    private val service: CodeEngineCodeService,
    private val uuidAsString: String,
) {
    suspend operator fun invoke() {
        val targetFile = CodeEngineTextDocumentService.resolveAsURItoFile(params.uri)
        CodeEngineCodeService.logger.withTimer(CodeEngineCodeServiceFindErrorsTimerName) {
            // A new block is built for each request, and the trailing () calls its invoke operator
            // at once.
            CodeEngineCodeServiceFindErrorsBlock(
                codeFindErrorsFeature,
                targetFile,
                service,
                params,
                uuidAsString
            )()
        }
    }
}
