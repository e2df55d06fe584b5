/*
 * Implements reranking by sending a RankingRequest serialized as JSON to a configured endpoint and
 * parsing the returned body into a RankingResponse.
 */
package ai.grazie.code.indexing.provider

import ai.grazie.client.common.SuspendableHTTPClient
import ai.grazie.client.common.extensions.sendAndGet
import ai.grazie.client.common.model.RequestOptions
import ai.grazie.client.ktor.GrazieKtorHTTPClient
import ai.grazie.code.indexing.model.rerank.RankingProvider
import ai.grazie.code.indexing.model.rerank.RankingRequest
import ai.grazie.code.indexing.model.rerank.RankingResponse
import ai.grazie.utils.json.JSON

/**
 * A different SuspendableHTTPClient can be injected in place of the default Ktor-backed V5 client.
 */
class EmbarkRankingProvider(
    private val apiEndpoint: String,
    private val client: SuspendableHTTPClient = SuspendableHTTPClient.WithV5(GrazieKtorHTTPClient.Client.withOneMinuteTimeout),
): RankingProvider {
    /**
     * The response content is force-unwrapped with !!, so a reply without content throws instead
     * of yielding a response. The same JSON.Default instance serializes the request and parses the
     * reply.
     */
    override suspend fun rerank(request: RankingRequest): RankingResponse =
        client.sendAndGet(apiEndpoint, request, RankingRequest.serializer(), RequestOptions(), JSON.Default).content!!
            .let { JSON.Default.parse(RankingResponse.serializer(), it) }
}
