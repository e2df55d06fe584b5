/*
 * Stand-in for the index server's HTTP search client: the index server cannot be had, so the indices
 * and completed snapshots are those of the local index that the gateway stand-in's EmbArk search reads
 * (LocalIndexClient under `embark.index.dir`). Calls need a signed-in httpClient.
 */
package ai.grazie.code.indexing.core.utils

import ai.grazie.api.gateway.client.SuspendableAPIGatewayClient
import ai.grazie.client.common.SuspendableHTTPClient
import ai.grazie.code.indexing.model.client.SearchClient
import ai.grazie.model.cloud.AuthType

class CombinedSearchClient(serverUrl: String, authType: AuthType, httpClient: SuspendableHTTPClient) :
    SearchClient by SuspendableAPIGatewayClient.EmbArk.localIndex(httpClient)
