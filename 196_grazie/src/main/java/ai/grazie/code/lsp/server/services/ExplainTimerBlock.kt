/*
 * Turns the request URI into a file, then runs the error-handled explanation under a logger timer
 * labelled Code Explain.
 */
package ai.grazie.code.lsp.server.services

import ai.grazie.code.features.code.CodeExplainFeature
import ai.grazie.code.lsp.server.features.CodeExplainParams
import java.io.File
import kotlinx.coroutines.CoroutineScope

/**
 * Runs the code explanation while measuring its duration.
 */
internal class ExplainTimerBlock(
    val params: CodeExplainParams,
    val service: CodeEngineCodeService,
    val uuidAsString: String?,
    val codeExplainFeature: CodeExplainFeature<File, File>
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // The URI is resolved before the timer starts, so this step is not part of the measured
        // duration.
        val targetFile = CodeEngineTextDocumentService.resolveAsURItoFile(params.uri)
        CodeEngineCodeService.logger.withTimer({ "Code Explain" }) {
            ExplainErrorHandlingBlock(
                service, uuidAsString, codeExplainFeature, targetFile, params
            )()
        }
    }
}
