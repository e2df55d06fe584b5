package ai.grazie.model.cloud

/**
 * The HTTP methods an API can be declared with; [value] is the method's name on the wire.
 */
enum class HttpMethod(val value: String) {
    Get("GET"),
    Post("POST"),
}
