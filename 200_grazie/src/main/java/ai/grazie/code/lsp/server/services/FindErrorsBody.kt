/*
 * Asks the find-errors feature to scan a selected range of a file and streams the resulting
 * strings to the LSP client under the request uuid.
 */
package ai.grazie.code.lsp.server.services

import ai.grazie.code.features.code.CodeFindErrorsFeature
import ai.grazie.code.lsp.server.features.CodeFindErrorsParams
import ai.grazie.code.lsp.server.features.LSPDocumentProvider
import ai.grazie.code.lsp.server.features.charsByPath
import ai.grazie.code.lsp.server.features.stringStreamToClient

import java.io.File

internal suspend fun findErrorsBody(
    feature: CodeFindErrorsFeature<File, File>,
    targetFile: File,
    service: CodeEngineCodeService,
    params: CodeFindErrorsParams,
    uuidAsString: String,
) = feature.generate(
    targetFile,
    service.toCETextRange(params.selectedRange, LSPDocumentProvider.charsByPath(targetFile))
).stringStreamToClient(uuidAsString, service.streamingMethod, service.client, false)
