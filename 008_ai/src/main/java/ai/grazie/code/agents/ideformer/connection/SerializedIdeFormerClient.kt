/*
 * Overrides the request method of IdeFormerClient so that an environment message is wrapped in a
 * generic data envelope, encoded with the shared JSON instance and sent through the implementor's
 * gateway HTTP client. The reply body is decoded as an envelope holding a server message and
 * unwrapped before it is returned. Implementors supply only the gateway client.
 */
package ai.grazie.code.agents.ideformer.connection

import ai.grazie.client.common.cloud.withTimeout
import ai.grazie.client.common.logging.withAnnotationsLog
import ai.grazie.client.common.model.RequestOptions
import ai.grazie.code.agents.ideformer.model.message.IdeFormerEnvironmentMessage
import ai.grazie.code.agents.ideformer.model.message.IdeFormerServerMessage
import ai.grazie.model.cloud.API
import ai.grazie.utils.json.JSON

import kotlinx.serialization.Serializable
import kotlinx.serialization.serializer

interface SerializedIdeFormerClient : IdeFormerClient {
    override suspend fun request(message: IdeFormerEnvironmentMessage): IdeFormerServerMessage {
        // This one API value sets both the target URL and the request timeout.
        val api: API = IdeFormerAPI("serialized")
        val json: JSON = IdeFormerClient.json
        val dataMessage = DataMessage(data = message)

        // The message is wrapped into a DataMessage envelope on the way out and unwrapped on the way back
        val response = client.withAnnotationsLog {
            httpClient.send(
                url(api),
                json.bytes(serializer<DataMessage<IdeFormerEnvironmentMessage>>(), dataMessage),
                RequestOptions().withTimeout(api),
            )
        }
        // A response with no content throws a NullPointerException here, and malformed JSON fails
        // in parsing; neither is caught.
        return IdeFormerClient.json.parse(serializer<DataMessage<IdeFormerServerMessage>>(), response.content!!).data
    }

    /**
     * One generic envelope serves both directions, and a serializer is resolved for each concrete
     * type argument.
     */
    @Serializable
    data class DataMessage<T>(val data: T)
}
