package ai.grazie.code.agents.ideformer.connection

import ai.grazie.api.gateway.client.SuspendableAPIGatewayClient
import ai.grazie.client.common.cloud.withTimeout
import ai.grazie.client.common.logging.withAnnotationsLog
import ai.grazie.client.common.model.RequestOptions
import ai.grazie.code.agents.ideformer.model.message.IdeFormerEnvironmentMessage
import ai.grazie.code.agents.ideformer.model.message.IdeFormerServerMessage
import ai.grazie.code.agents.ideformer.serialization.json as jsonConfig
import ai.grazie.utils.json.JSON

import kotlinx.serialization.serializer

/**
 * Sends environment messages to the IdeFormer server through [client]; the implementations say
 * where the client comes from.
 */
interface IdeFormerClient {
    val client: SuspendableAPIGatewayClient

    suspend fun request(message: IdeFormerEnvironmentMessage): IdeFormerServerMessage {
        // No path extensions, so requests go to the bare "ideformer" path.
        val api = IdeFormerAPI()

        val response = client.withAnnotationsLog {
            // The request body is encoded with the custom JSON settings, unlike the response.
            httpClient.send(
                url(api),
                json.bytes(serializer<IdeFormerEnvironmentMessage>(), message),
                withTimeout(RequestOptions(), api)
            )
        }

        // The response is decoded with the default JSON settings
        return JSON.Default.parse(serializer<IdeFormerServerMessage>(), response.content!!)
    }

    companion object {
        /**
         * Built from the package serialization config and used here only for request bodies.
         */
        val json: JSON = JSON.build(jsonConfig)
    }
}
