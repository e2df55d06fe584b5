/*
 * Adds code generation to CodeEngineCodeService. The request URI is resolved to a local File.
 * generateCodeInStream then does the work, inside the token provider's runWithToken block and a
 * log timer.
 */
package ai.grazie.code.lsp.server.services

import ai.grazie.code.features.code.CodeGenerateFeature
import ai.grazie.code.lsp.server.features.CodeGenerateParams
import ai.grazie.code.lsp.server.runWithToken
import java.io.File
import kotlinx.coroutines.CoroutineScope

internal suspend fun CodeEngineCodeService.generateCodeWithToken(
    scope: CoroutineScope,
    params: CodeGenerateParams,
    uuidAsString: String,
    codeGenerateFeature: CodeGenerateFeature<File, File>,
) = clients.jwtTokenProvider.runWithToken(scope) {
    // The URI is resolved before the timer starts, so its cost is not counted under Code Generate.
    val targetFile = CodeEngineTextDocumentService.resolveAsURItoFile(params.uri)

    // Runs under a timer labelled for the log
    CodeEngineCodeService.logger.withTimer({ "Code Generate" }) {
        // The service itself is passed as metricsWorker, along with the request id and the
        // resolved target file.
        generateCodeInStream(
            metricsWorker = this@generateCodeWithToken,
            uuidAsString = uuidAsString,
            codeGenerateFeature = codeGenerateFeature,
            params = params,
            targetFile = targetFile
        )
    }

}
