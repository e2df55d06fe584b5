package ai.grazie.model.cloud

/**
 * Represents a typed API with strongly-typed request and response types.
 *
 * @param RequestType The type of the request parameter
 * @param ResponseType The type of the returned result
 */
@Suppress("DEPRECATION")
interface TypedApi<RequestType : Any, ResponseType : Any> : API {
    /**
     * Type arguments are erased at runtime, so the request and response types are kept here as
     * values.
     */
    val requestType: TypeInfo<RequestType>
    val responseType: TypeInfo<ResponseType>

    /**
     * Indicates if response is a server-sent event (SSE) stream.
     */
    @Suppress("DEPRECATION_ERROR")
    @Deprecated("in favour of `API.sseConfig`")
    val isSseResponse: Boolean get() = false
}
