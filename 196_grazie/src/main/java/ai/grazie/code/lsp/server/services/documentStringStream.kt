/*
 * Calls codeDocumentFeature.generate for the target file, range and targetId, then hands its
 * output to stringStreamToClient with the request uuid, streamingMethod and client, returning the
 * String that produces.
 */
package ai.grazie.code.lsp.server.services

import ai.grazie.code.features.code.CodeDocumentFeature
import ai.grazie.code.lsp.server.features.stringStreamToClient
import ai.grazie.text.TextRange
import java.io.File

internal suspend fun CodeEngineCodeService.documentStringStream(
    codeDocumentFeature: CodeDocumentFeature<File, File>,
    targetFile: File,
    range: TextRange,
    targetId: String,
    uuidAsString: String
): String = codeDocumentFeature.generate(targetFile, range, targetId)
    .stringStreamToClient(uuidAsString, streamingMethod, client, false)
