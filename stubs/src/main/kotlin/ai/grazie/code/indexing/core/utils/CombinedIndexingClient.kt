/*
 * Stand-in for the index server's HTTP indexing client: the index server cannot be had, so the
 * snapshots, clusters and chunks are stored into the local index that the gateway stand-in's EmbArk
 * search reads (LocalIndexClient under `embark.index.dir`). Calls need a signed-in httpClient.
 */
package ai.grazie.code.indexing.core.utils

import ai.grazie.api.gateway.client.SuspendableAPIGatewayClient
import ai.grazie.client.common.SuspendableHTTPClient
import ai.grazie.code.indexing.model.client.IndexingClient
import ai.grazie.model.cloud.AuthType

class CombinedIndexingClient(serverUrl: String, authType: AuthType, httpClient: SuspendableHTTPClient) :
    IndexingClient by SuspendableAPIGatewayClient.EmbArk.localIndex(httpClient)
