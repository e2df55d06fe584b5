/*
 * Handles a generate request: it resolves the request URI to a file, then builds and runs a
 * generate block inside the logger's withTimer call, labelled by
 * CodeEngineCodeServiceGenerateTimerName.
 */
package ai.grazie.code.lsp.server.services

import ai.grazie.code.features.code.CodeGenerateFeature
import ai.grazie.code.lsp.server.features.CodeGenerateParams
import java.io.File

/**
 * The constructor order differs from the explain and find-errors classes because uuidAsString
 * comes before service, so positional callers must match it.
 */
internal class CodeEngineCodeServiceGenerate(
    private val params: CodeGenerateParams,
    private val codeGenerateFeature: CodeGenerateFeature<File, File>,
    private val uuidAsString: String,
    private val service: CodeEngineCodeService
) {
    suspend operator fun invoke() {
        val targetFile = CodeEngineTextDocumentService.resolveAsURItoFile(params.uri)
        CodeEngineCodeService.logger.withTimer(CodeEngineCodeServiceGenerateTimerName) {
            CodeEngineCodeServiceGenerateBlock(
                codeGenerateFeature,
                params,
                targetFile,
                uuidAsString,
                service
            )()
        }
    }
}
