/*
 * Times a snippet conversion by running convertSnippetStreaming inside the shared
 * CodeEngineCodeService logger's withTimer under the label Code Convert Snippet, and returns
 * whatever withTimer yields.
 */
package ai.grazie.code.lsp.server.services

import ai.grazie.code.features.code.CodeConvertSnippetFeature
import ai.grazie.code.lsp.server.features.CodeConvertSnippetParams

internal suspend fun CodeEngineCodeService.convertSnippetWithTimer(
    uuidAsString: String,
    codeConvertSnippetFeature: CodeConvertSnippetFeature,
    params: CodeConvertSnippetParams
) = CodeEngineCodeService.logger.withTimer({ "Code Convert Snippet" }) {
    convertSnippetStreaming(uuidAsString, codeConvertSnippetFeature, params)
}
