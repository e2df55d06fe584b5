package ai.grazie.code.lsp.server.features

import org.eclipse.lsp4j.jsonrpc.services.JsonRequest
import org.eclipse.lsp4j.jsonrpc.services.JsonSegment
import java.util.concurrent.CompletableFuture

/**
 * Requests about data frames, e.g. "data/explainDataframe"; the answers stream on "data/messageChunk".
 */
@JsonSegment("data")
interface DataHandler {
    @JsonRequest("explainDataframe")
    fun explainDataframe(params: DefaultDataframeOnlyParams): CompletableFuture<BaseStreamingResponse>

    @JsonRequest("generateChart")
    fun generateChart(params: DefaultDataframeOnlyParams): CompletableFuture<BaseStreamingResponse>
}

/**
 * [dataframeInfo] describes the data frame (e.g. its columns and first rows) as text.
 */
data class DefaultDataframeOnlyParams(val dataframeInfo: String)
