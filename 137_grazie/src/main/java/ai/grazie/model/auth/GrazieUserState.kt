package ai.grazie.model.auth

/**
 * The state of a user account. [Domestic] users belong to the platform's own staff.
 */
enum class GrazieUserState(val isDomestic: Boolean) {
    Regular(false),
    Domestic(true);

    companion object {
        /**
         * Null for a name that is no state; names are matched ignoring case.
         */
        fun parse(text: String): GrazieUserState? = entries.firstOrNull { it.name.equals(text, ignoreCase = true) }
    }
}
