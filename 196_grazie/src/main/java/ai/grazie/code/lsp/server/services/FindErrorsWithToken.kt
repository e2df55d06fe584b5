/*
 * Starts the find-errors chain: runWithToken on the given scope wraps findErrorsTimed, which calls
 * findErrorsWithStreaming, which calls findErrorsStream.
 */
package ai.grazie.code.lsp.server.services

import ai.grazie.code.features.code.CodeFindErrorsFeature
import ai.grazie.code.lsp.server.features.CodeFindErrorsParams
import ai.grazie.code.lsp.server.runWithToken
import java.io.File
import kotlinx.coroutines.CoroutineScope

internal suspend fun CodeEngineCodeService.findErrorsWithToken(
    scope: CoroutineScope,
    uuid: String,
    feature: CodeFindErrorsFeature<File, File>,
    params: CodeFindErrorsParams,
) = clients.jwtTokenProvider.runWithToken(scope) {
    findErrorsTimed(uuid, feature, params)
}
