/*
 * Wraps the explanation stream in withStreamingErrorHandling on the service's client, passing the
 * request's uuid string and the service's streaming method, so that streaming runs as the handled
 * body.
 */
package ai.grazie.code.lsp.server.services

import ai.grazie.code.features.code.CodeExplainFeature
import ai.grazie.code.lsp.server.features.CodeExplainParams
import ai.grazie.code.lsp.server.features.withStreamingErrorHandling
import java.io.File

/**
 * Wraps the explanation stream so that errors are reported to the client.
 */
internal class ExplainErrorHandlingBlock(
    private val service: CodeEngineCodeService,
    private val uuidAsString: String?,
    private val codeExplainFeature: CodeExplainFeature<File, File>,
    private val targetFile: File,
    private val params: CodeExplainParams
) {
    suspend operator fun invoke() {
        with(service) {
            client.withStreamingErrorHandling(
                uuidAsString,
                streamingMethod
            ) {
                // A new ExplainStreamBlock is built and invoked inside the lambda on each call, so
                // everything it does runs under the error handling.
                ExplainStreamBlock(codeExplainFeature, targetFile, service, params, uuidAsString)()
            }
        }
    }
}
