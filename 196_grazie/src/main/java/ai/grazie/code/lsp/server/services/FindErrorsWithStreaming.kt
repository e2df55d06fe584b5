/*
 * Runs findErrorsStream inside client.withStreamingErrorHandling with the same uuid and
 * streamingMethod, so errors from the stream pass through that handler.
 */
package ai.grazie.code.lsp.server.services

import ai.grazie.code.features.code.CodeFindErrorsFeature
import ai.grazie.code.lsp.server.features.CodeFindErrorsParams
import ai.grazie.code.lsp.server.features.withStreamingErrorHandling
import java.io.File

internal suspend fun CodeEngineCodeService.findErrorsWithStreaming(
    uuid: String,
    feature: CodeFindErrorsFeature<File, File>,
    targetFile: File,
    params: CodeFindErrorsParams,
) = client.withStreamingErrorHandling(uuid, streamingMethod) { findErrorsStream(feature, targetFile, params, uuid) }
