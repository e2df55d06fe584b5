package ai.grazie.model.cloud

/**
 * The authentication protocol version; [None] sends no authentication.
 */
enum class AuthVersion {
    V5,
    None,
}
