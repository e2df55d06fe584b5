/*
 * Describes a typed POST endpoint at cache/store_llm_request. It sends a Request with a required
 * cacheKey plus nullable promptLabel and response, and receives a Response carrying cacheSize.
 */
package ai.grazie.code.indexing.index.llm

import ai.grazie.model.cloud.HttpMethod
import ai.grazie.model.cloud.TypeInfo
import ai.grazie.model.cloud.TypedApi

import kotlin.reflect.typeOf

import kotlinx.serialization.Serializable

/**
 * Being internal, this API descriptor can be used from other files within this module.
 */
internal object StoreLLMRequest : TypedApi<StoreLLMRequest.Request, StoreLLMRequest.Response> {
    /**
     * Only cacheKey is non-null; promptLabel and response may each be sent as null.
     */
    @Serializable
    data class Request(
        val cacheKey: String,
        val promptLabel: String?,
        val response: String?,
    )

    @Serializable
    data class Response(
        val cacheSize: Long,
    )

    override val httpMethod: HttpMethod = HttpMethod.Post
    override val path: String = "cache/store_llm_request"
    /**
     * Pairs the KType from typeOf with Request's KClass; responseType below follows the same
     * pattern.
     */
    override val requestType: TypeInfo<Request> = TypeInfo(typeOf<Request>(), Request::class)
    override val responseType: TypeInfo<Response> = TypeInfo(typeOf<Response>(), Response::class)
}
