package ai.grazie.model.cloud

/**
 * An endpoint of a service: its [path] and the HTTP method it is called with.
 *
 * Calls that authenticate go to a route prefixed by the auth type and version, e.g. path "/llm/chat"
 * called by a user with V5 auth is served at "user/v5/llm/chat". Without an auth type, or with
 * [AuthVersion.None], the route is the path itself.
 */
interface API {
    val path: String
    val httpMethod: HttpMethod get() = HttpMethod.Get

    /**
     * The route below the service's root, without a leading slash.
     */
    fun route(authType: AuthType?, authVersion: AuthVersion?): String {
        val relative = path.removePrefix("/")
        if (authType == null || authVersion == null || authVersion == AuthVersion.None) return relative
        return "${authType.name.lowercase()}/${authVersion.name.lowercase()}/$relative"
    }

    fun absolute(authType: AuthType?, authVersion: AuthVersion?): String = "/" + route(authType, authVersion)
}
