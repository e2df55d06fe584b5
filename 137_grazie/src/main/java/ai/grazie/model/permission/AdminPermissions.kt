package ai.grazie.model.permission

/**
 * The administration rights of a user, read from a comma-separated list of names.
 */
@JvmInline
value class AdminPermissions(val names: Set<String>) {
    companion object {
        fun parse(text: String): AdminPermissions =
            AdminPermissions(text.split(',').map { it.trim() }.filter { it.isNotEmpty() }.toSet())
    }
}
