/*
 * Generates code from the request's instructions at a file offset, trims the starting indent of
 * the generated output and streams it to the client.
 */
package ai.grazie.code.lsp.server.services

import ai.grazie.code.features.code.CodeGenerateFeature
import ai.grazie.code.lsp.server.features.CodeGenerateParams
import ai.grazie.code.lsp.server.features.stringStreamToClient

import java.io.File

internal suspend fun generateStreaming(
    service: CodeEngineCodeService,
    feature: CodeGenerateFeature<File, File>,
    params: CodeGenerateParams,
    targetFile: File,
    uuidAsString: String,
): String = service.trimStartingIndent(feature.generate(
    params.instructions,
    targetFile,
    params.offset,
)).stringStreamToClient(uuidAsString, service.streamingMethod, service.client, false)
