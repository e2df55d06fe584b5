/*
 * Runs the find-errors feature on a selected range of one file and streams its output to the
 * client under uuid, returning the String that stringStreamToClient yields.
 */
package ai.grazie.code.lsp.server.services

import ai.grazie.code.features.code.CodeFindErrorsFeature
import ai.grazie.code.lsp.server.features.CodeFindErrorsParams
import ai.grazie.code.lsp.server.features.LSPDocumentProvider
import ai.grazie.code.lsp.server.features.charsByPath
import ai.grazie.code.lsp.server.features.stringStreamToClient
import java.io.File

internal suspend fun CodeEngineCodeService.findErrorsStream(
    feature: CodeFindErrorsFeature<File, File>,
    targetFile: File,
    params: CodeFindErrorsParams,
    uuid: String,
): String {
    val selectedRange = params.selectedRange
    val fileChars = LSPDocumentProvider.charsByPath(targetFile)
    // The LSP range is converted using the file's characters, so those are read first.
    val range = selectedRange.toCETextRange(fileChars)
    return feature.generate(targetFile, range).stringStreamToClient(uuid, streamingMethod, client, false)
}
