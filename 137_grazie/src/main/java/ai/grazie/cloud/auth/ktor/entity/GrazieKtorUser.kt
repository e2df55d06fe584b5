/*
 * User principal keyed by its UUID text, carrying account state, optional license and admin
 * permissions.
 */
package ai.grazie.cloud.auth.ktor.entity

import ai.grazie.license.LicenseID
import ai.grazie.license.LicenseType
import ai.grazie.model.auth.GrazieUser
import ai.grazie.model.auth.GrazieUserState
import ai.grazie.model.permission.AdminPermissions
import ai.grazie.utils.mpp.UUID
import ai.grazie.utils.mpp.time.Timestamp

class GrazieKtorUser(
    override val uuid: UUID,
    val state: GrazieUserState,
    override val registration: Timestamp = Timestamp.epoch(),
    val license: LicenseID?,
    val licenseType: LicenseType?,
    val adminPermissions: AdminPermissions?
) : GrazieKtorAuthEntity(uuid.text, uuid), GrazieUser
