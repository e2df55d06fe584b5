package ai.grazie.model.cloud

/**
 * Who a call authenticates as.
 */
enum class AuthType {
    User,
    Service,
    Application,
}
