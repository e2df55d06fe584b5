package ai.grazie.cloud.geo.model

import java.util.Locale

/**
 * A country by its ISO 3166 alpha-2 code, e.g. "DE".
 */
@JvmInline
value class Country private constructor(val alpha2: String) {
    companion object {
        private val codes = Locale.getISOCountries().toSet()

        /** Null for a code that names no country; letter case is ignored. */
        fun findByAlpha2(code: String): Country? = code.uppercase().takeIf { it in codes }?.let(::Country)
    }
}
