/*
 * Streams generated code to the client: it passes the request's instructions, the target file and
 * the offset to the feature, then forwards the resulting flow under the request's id.
 */
package ai.grazie.code.lsp.server.services

import ai.grazie.code.features.code.CodeGenerateFeature
import ai.grazie.code.lsp.server.features.CodeGenerateParams
import ai.grazie.code.lsp.server.features.stringStreamToClient
import java.io.File

internal class CodeEngineCodeServiceGenerateBlock(
    private val codeGenerateFeature: CodeGenerateFeature<File, File>,
    private val params: CodeGenerateParams,
    private val targetFile: File,
    private val uuidAsString: String,
    private val service: CodeEngineCodeService
) {
    suspend operator fun invoke() {
        // Unlike find-errors, nothing converts a range here, and params.offset goes to the feature
        // as given.
        val flow = codeGenerateFeature.generate(
            params.instructions,
            targetFile,
            params.offset
        )
        flow.stringStreamToClient(
            uuidAsString,
            service.streamingMethod,
            service.client,
            false
        )
    }
}
