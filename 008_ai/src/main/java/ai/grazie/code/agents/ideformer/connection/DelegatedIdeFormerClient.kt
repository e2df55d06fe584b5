/*
 * Implements IdeFormerClient around a gateway client the caller has already built; nothing is
 * overridden here.
 */
package ai.grazie.code.agents.ideformer.connection

import ai.grazie.api.gateway.client.SuspendableAPIGatewayClient

class DelegatedIdeFormerClient(
    override val client: SuspendableAPIGatewayClient,
) : IdeFormerClient
