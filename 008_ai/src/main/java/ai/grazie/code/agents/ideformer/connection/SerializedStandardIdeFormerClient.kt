/*
 * Builds its own gateway client from a configuration, a JWT token provider and a Ktor client, then
 * uses the serialized envelope request path. If no Ktor client is passed, each instance creates a
 * new CIO-engine one.
 */
package ai.grazie.code.agents.ideformer.connection

import ai.grazie.api.gateway.client.SuspendableAPIGatewayClient
import ai.grazie.code.agents.ideformer.ideFormerHttpClient
import ai.grazie.code.agents.ideformer.JwtTokenProvider

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO

class SerializedStandardIdeFormerClient(
    config: IdeFormerClientConfig,
    tokenProvider: JwtTokenProvider,
    baseHttpClient: HttpClient = HttpClient(CIO),
) : SerializedIdeFormerClient {
    override val client: SuspendableAPIGatewayClient = ideFormerHttpClient(
        config,
        tokenProvider,
        baseHttpClient,
    )
}
