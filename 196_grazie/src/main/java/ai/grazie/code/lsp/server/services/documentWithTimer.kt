/*
 * Wraps the error-handled document stream in the CodeEngineCodeService logger's withTimer labelled
 * Code Document, so the timed span covers generation, streaming and any error handling together.
 */
package ai.grazie.code.lsp.server.services

import ai.grazie.code.features.code.CodeDocumentFeature
import ai.grazie.text.TextRange
import java.io.File

internal suspend fun CodeEngineCodeService.documentWithTimer(
    uuidAsString: String,
    codeDocumentFeature: CodeDocumentFeature<File, File>,
    targetFile: File,
    range: TextRange,
    targetId: String
) = CodeEngineCodeService.logger.withTimer({ "Code Document" }) {
    // Every argument passes through by name unchanged, and the result of
    // documentWithStreamingErrorHandling is what withTimer receives.
    documentWithStreamingErrorHandling(
        uuidAsString = uuidAsString,
        codeDocumentFeature = codeDocumentFeature,
        targetFile = targetFile,
        range = range,
        targetId = targetId
    )
}
