/*
 * Service principal with uid service-stage, e.g. api and prod give api-prod; a fresh random uuid
 * is the default.
 */
package ai.grazie.cloud.auth.ktor.entity

import ai.grazie.model.auth.GrazieService
import ai.grazie.utils.mpp.UUID

class GrazieKtorService(
    override val service: String,
    override val stage: String,
    override val tokenId: String,
    override val uuid: UUID = UUID.random()
) : GrazieKtorAuthEntity(service + "-" + stage, uuid), GrazieService
