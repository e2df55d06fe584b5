/*
 * Describes the gateway endpoint for reading a cached LLM response: a Request holding a cache key
 * is sent by POST to the cache path.
 */
package ai.grazie.code.indexing.index.llm

import ai.grazie.model.cloud.HttpMethod
import ai.grazie.model.cloud.TypeInfo
import ai.grazie.model.cloud.TypedApi
import kotlinx.serialization.Serializable
import kotlin.reflect.typeOf

/**
 * Typed API for fetching a cached LLM response by its cache key.
 */
internal object GetLLMRequest : TypedApi<GetLLMRequest.Request, GetLLMRequest.Response> {
    override val httpMethod = HttpMethod.Post
    override val path = "cache/get_llm_request"

    override val requestType = TypeInfo(typeOf<Request>(), Request::class)
    override val responseType = TypeInfo(typeOf<Response>(), Response::class)

    @Serializable
    data class Request(
        val cacheKey: String,
    )

    /**
     * The Response echoes the key and returns the cached text, with a prompt label that may be
     * null.
     */
    @Serializable
    data class Response(
        val cacheKey: String,
        val response: String,
        val promptLabel: String?,
    )
}
