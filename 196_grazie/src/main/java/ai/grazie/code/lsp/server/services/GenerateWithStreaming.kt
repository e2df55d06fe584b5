/*
 * Runs generateStream inside client.withStreamingErrorHandling with the same uuid and
 * streamingMethod. Its parameters come params before targetFile, while generateStream takes them
 * the other way round.
 */
package ai.grazie.code.lsp.server.services

import ai.grazie.code.features.code.CodeGenerateFeature
import ai.grazie.code.lsp.server.features.CodeGenerateParams
import ai.grazie.code.lsp.server.features.withStreamingErrorHandling
import java.io.File

internal suspend fun CodeEngineCodeService.generateWithStreaming(
    uuid: String,
    feature: CodeGenerateFeature<File, File>,
    params: CodeGenerateParams,
    targetFile: File,
) = client.withStreamingErrorHandling(uuid, streamingMethod) { generateStream(feature, params, targetFile, uuid) }
