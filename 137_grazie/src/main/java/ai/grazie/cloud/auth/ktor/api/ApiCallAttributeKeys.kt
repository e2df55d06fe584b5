/*
 * Typed Ktor attribute keys under which the caller identities, their raw tokens, the agent and the
 * caller IP are stored on a call. RequestSourceMetadata and the grazieAgent extension read them
 * back with getOrNull. Each entity key for user, service, original service and application pairs
 * with a String key for its token.
 */
package ai.grazie.cloud.auth.ktor.api

import ai.grazie.cloud.auth.ktor.entity.GrazieKtorApplication
import ai.grazie.cloud.auth.ktor.entity.GrazieKtorService
import ai.grazie.cloud.auth.ktor.entity.GrazieKtorUser
import ai.grazie.model.auth.GrazieAgent
import ai.grazie.model.cloud.ip.IPAddress
import io.ktor.util.AttributeKey

object ApiCallAttributeKeys {
    val OriginalUser = AttributeKey<GrazieKtorUser>("originalUser")
    val OriginalUserToken = AttributeKey<String>("originalUserToken")

    /**
     * Service holds the calling service itself, in a slot separate from OriginalService.
     */
    val Service = AttributeKey<GrazieKtorService>("service")
    val ServiceToken = AttributeKey<String>("serviceToken")

    val OriginalService = AttributeKey<GrazieKtorService>("originalService")
    val OriginalServiceToken = AttributeKey<String>("originalServiceToken")

    val OriginalApplication = AttributeKey<GrazieKtorApplication>("originalApplication")
    val OriginalApplicationToken = AttributeKey<String>("originalApplicationToken")

    val ApplicationUserId = AttributeKey<String>("applicationUserId")

    val GrazieAgent = AttributeKey<GrazieAgent>("agent")

    val OriginalUserIP = AttributeKey<IPAddress>("originalUserIP")
}
