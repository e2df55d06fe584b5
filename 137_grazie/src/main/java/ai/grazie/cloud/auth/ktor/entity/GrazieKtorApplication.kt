/*
 * Authenticated application principal whose identity key is its UUID text, so two instances with
 * the same UUID compare equal.
 */
package ai.grazie.cloud.auth.ktor.entity

import ai.grazie.license.LicenseID
import ai.grazie.license.LicenseType
import ai.grazie.model.auth.application.GrazieApplication
import ai.grazie.model.auth.application.GrazieApplicationType
import ai.grazie.utils.mpp.UUID

class GrazieKtorApplication(
    override val type: GrazieApplicationType,
    override val uuid: UUID,
    val license: LicenseID,
    val licenseType: LicenseType?,
    val isInternal: Boolean
) : GrazieKtorAuthEntity(uuid.text, uuid), GrazieApplication {
    /**
     * A null licenseType yields false, not null, because of the == true check.
     */
    val isEnterprise: Boolean
        get() = licenseType?.let { LicenseType.IdeServices.all.contains(it) } == true
}
