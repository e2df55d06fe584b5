/*
 * Outermost step of the snippet path, running the timed conversion inside
 * clients.jwtTokenProvider.runWithToken, so calls nest as token, then timer, then streaming under
 * error handling.
 */
package ai.grazie.code.lsp.server.services

import ai.grazie.code.features.code.CodeConvertSnippetFeature
import ai.grazie.code.lsp.server.features.CodeConvertSnippetParams
import ai.grazie.code.lsp.server.runWithToken
import kotlinx.coroutines.CoroutineScope

/**
 * scope goes only to runWithToken; the conversion below receives just the uuid, feature and
 * params.
 */
internal suspend fun CodeEngineCodeService.convertSnippetWithToken(
    scope: CoroutineScope,
    uuidAsString: String,
    codeConvertSnippetFeature: CodeConvertSnippetFeature,
    params: CodeConvertSnippetParams
) = clients.jwtTokenProvider.runWithToken(scope) {
    convertSnippetWithTimer(uuidAsString, codeConvertSnippetFeature, params)
}
