/*
 * Asks the generate feature for a flow built from the instructions, target file and offset, then
 * streams that flow to the client under uuid and returns stringStreamToClient's String.
 */
package ai.grazie.code.lsp.server.services

import ai.grazie.code.features.code.CodeGenerateFeature
import ai.grazie.code.lsp.server.features.CodeGenerateParams
import ai.grazie.code.lsp.server.features.stringStreamToClient
import java.io.File

internal suspend fun CodeEngineCodeService.generateStream(
    feature: CodeGenerateFeature<File, File>,
    params: CodeGenerateParams,
    targetFile: File,
    uuid: String,
): String {
    val flow = feature.generate(
        params.instructions,
        targetFile,
        params.offset
    )

    return flow.stringStreamToClient(uuid, streamingMethod, client, false)
}
