package ai.grazie.model.cloud

/**
 * A typed API of a third-party service: its path is the same for every caller, whatever the auth.
 */
interface TypedExternalApi<RequestType : Any, ResponseType : Any> : TypedApi<RequestType, ResponseType> {
    override fun route(authType: AuthType?, authVersion: AuthVersion?): String = path.removePrefix("/")
}
