/*
 * Puts a caller-supplied gateway client behind the serialized request path, so messages travel
 * inside a data envelope.
 */
package ai.grazie.code.agents.ideformer.connection

import ai.grazie.api.gateway.client.SuspendableAPIGatewayClient

class SerializedDelegatedIdeFormerClient(
    override val client: SuspendableAPIGatewayClient,
) : SerializedIdeFormerClient
