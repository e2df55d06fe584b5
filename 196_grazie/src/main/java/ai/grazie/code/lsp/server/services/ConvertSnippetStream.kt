/*
 * Runs a single snippet conversion for the request id it is given. It turns the source and target
 * language names into Language values, asks the feature for a conversion flow, and streams the
 * flow's strings to the service's connected client under the service's streaming method name.
 */
package ai.grazie.code.lsp.server.services

import ai.grazie.code.features.code.CodeConvertSnippetFeature
import ai.grazie.code.files.model.Language
import ai.grazie.code.lsp.server.features.CodeConvertSnippetParams
import ai.grazie.code.lsp.server.features.stringStreamToClient

internal class ConvertSnippetStream(
    private val feature: CodeConvertSnippetFeature,
    private val params: CodeConvertSnippetParams,
    private val uuidAsString: String,
    private val service: CodeEngineCodeService,
) {
    suspend fun stream(): String {
        // findByNameOrUnknown maps a name that matches no language to a value instead of throwing,
        // so a bad name still reaches the feature.
        val flow = feature.convert(
            sourceLanguage = Language.findByNameOrUnknown(params.sourceLanguage),
            targetLanguage = Language.findByNameOrUnknown(params.targetLanguage),
            snippetCode = params.snippet,
        )
        // Reads service.client, so connect must have run on the service before this stream starts.
        return flow.stringStreamToClient(
            uuidAsString,
            service.streamingMethod,
            service.client,
            false,
        )
    }
}
