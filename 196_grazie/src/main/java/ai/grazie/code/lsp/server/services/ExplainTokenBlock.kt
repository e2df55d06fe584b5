/*
 * Starts the explanation chain by passing an ExplainTimerBlock to the JWT token provider. That
 * block leads on to error handling and then streaming.
 */
package ai.grazie.code.lsp.server.services

import ai.grazie.code.features.code.CodeExplainFeature
import ai.grazie.code.lsp.server.runWithToken
import ai.grazie.code.lsp.server.features.CodeExplainParams
import java.io.File
import kotlinx.coroutines.CoroutineScope

/**
 * Runs the code explanation request with a JWT token.
 */
internal class ExplainTokenBlock(
    private val service: CodeEngineCodeService,
    private val params: CodeExplainParams,
    private val uuidAsString: String?,
    private val codeExplainFeature: CodeExplainFeature<File, File>
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        with(service.clients) {
            // Only the scope and the bound invoke reference are passed, so the timer block runs
            // only when runWithToken calls it.
            jwtTokenProvider.runWithToken(scope, ExplainTimerBlock(params, service, uuidAsString, codeExplainFeature)::invoke)
        }
    }
}
