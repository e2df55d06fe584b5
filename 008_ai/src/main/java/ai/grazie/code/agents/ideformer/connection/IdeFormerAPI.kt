/*
 * Describes the POST endpoint for IdeFormer exchanges, which sends environment messages and
 * receives server messages.
 */
package ai.grazie.code.agents.ideformer.connection

import ai.grazie.code.agents.ideformer.model.message.IdeFormerEnvironmentMessage
import ai.grazie.code.agents.ideformer.model.message.IdeFormerServerMessage
import ai.grazie.model.cloud.HttpMethod
import ai.grazie.model.cloud.TypeInfo
import ai.grazie.model.cloud.TypedApi

import kotlin.reflect.typeOf

internal class IdeFormerAPI(vararg pathExtensions: String) : TypedApi<IdeFormerEnvironmentMessage, IdeFormerServerMessage> {
    /**
     * Each extension is appended after a slash: no arguments give "ideformer", and
     * IdeFormerAPI("a", "b") gives "ideformer/a/b".
     */
    override val path: String = pathExtensions.fold("ideformer") { acc, extension -> "$acc/$extension" }

    override val httpMethod: HttpMethod = HttpMethod.Post

    /**
     * Carries both the full type and its class for the request body; the response type below does
     * the same.
     */
    override val requestType: TypeInfo<IdeFormerEnvironmentMessage> =
        TypeInfo(typeOf<IdeFormerEnvironmentMessage>(), IdeFormerEnvironmentMessage::class)

    override val responseType: TypeInfo<IdeFormerServerMessage> =
        TypeInfo(typeOf<IdeFormerServerMessage>(), IdeFormerServerMessage::class)
}
