package ai.grazie.license

/**
 * The id of a licence, as named in a token.
 */
@JvmInline
value class LicenseID(val id: String)

/**
 * The type of a licence, as named in a token.
 */
@JvmInline
value class LicenseType(val name: String) {
    /**
     * The enterprise licences of IDE Services.
     */
    object IdeServices {
        val Enterprise: LicenseType = LicenseType("ide-services-enterprise")
        val all: Set<LicenseType> = setOf(Enterprise)
    }
}
