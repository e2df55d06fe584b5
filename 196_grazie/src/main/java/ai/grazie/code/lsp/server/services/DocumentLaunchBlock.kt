/*
 * Starts code documentation for one range of a file by building a DocumentTokenBlock from the same
 * arguments and passing it to the JWT token provider's runWithToken.
 */
package ai.grazie.code.lsp.server.services

import ai.grazie.code.features.code.CodeDocumentFeature
import ai.grazie.code.lsp.server.runWithToken
import ai.grazie.text.TextRange
import java.io.File
import kotlinx.coroutines.CoroutineScope

/**
 * Runs the code documentation request for [targetFile] with a JWT token.
 */
internal class DocumentLaunchBlock(
    private val service: CodeEngineCodeService,
    private val uuidAsString: String?,
    private val codeDocumentFeature: CodeDocumentFeature<File, File>,
    private val targetFile: File,
    private val range: TextRange,
    private val targetId: String
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Inside with(service.clients), jwtTokenProvider refers to the service's clients.
        with(service.clients) {
            // Only the bound invoke reference is passed, not its result, so the token block runs
            // only when runWithToken calls it with the given scope.
            jwtTokenProvider.runWithToken(scope, DocumentTokenBlock(service, uuidAsString, codeDocumentFeature, targetFile, range, targetId)::invoke)
        }
    }
}
