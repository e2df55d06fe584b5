/*
 * Lists licenses from v5_auth.disabled_licenses; an empty array is the default when unset.
 */
package ai.grazie.cloud.auth.ktor.config

import tanvd.konfy.ConfigView
import tanvd.konfy.provided

object V5AuthConfig : ConfigView {
    private const val PREFIX: String = "v5_auth"

    val disabledLicenses: List<String> by provided("$PREFIX.disabled_licenses", defaultValue = arrayOf<String>()) { it.asList() }
}
