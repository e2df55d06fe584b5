/*
 * Adapts a SuspendableAPIGatewayClient to the IndexingLLMEmbeddingClient interface by forwarding
 * each embedding call unchanged to the gateway's LLM API.
 */
package ai.grazie.code.indexing.index.llm

import ai.grazie.api.gateway.client.SuspendableAPIGatewayClient
import ai.grazie.code.indexing.model.IndexingLLMEmbeddingClient
import ai.grazie.code.indexing.provider.GatewayLLMClient
import ai.grazie.code.indexing.types.AIPlatformEnvironment
import ai.grazie.code.indexing.types.AuthInfo
import ai.grazie.emb.DoubleTextEmbedding
import ai.grazie.model.llm.profile.LLMProfileID
import ai.grazie.utils.attributes.Attributes

class GatewayLLMEmbeddingClient(
    val gatewayClient: SuspendableAPIGatewayClient
) : IndexingLLMEmbeddingClient {

    /**
     * Builds the gateway client from auth info and environment through GatewayLLMClient, so
     * callers need not create one themselves.
     */
    constructor(authInfo: AuthInfo, grazieEnvironment: AIPlatformEnvironment) : this(
        GatewayLLMClient(authInfo, grazieEnvironment).get()
    )

    /**
     * The gateway result or error is returned as is, with no batching, caching or retry here.
     */
    override suspend fun embedV2(
        texts: List<String>,
        profile: LLMProfileID,
        parameters: Attributes?,
    ): List<DoubleTextEmbedding> = gatewayClient.llm().embedV2(
        texts,
        profile,
        parameters,
    )

}
