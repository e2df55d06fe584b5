package ai.grazie.model.auth

import ai.grazie.utils.mpp.time.Timestamp

/**
 * Who an authenticated call is made by: a user, a service or an application.
 */
interface GrazieAuthEntity

interface GrazieUser : GrazieAuthEntity {
    val registration: Timestamp
}

interface GrazieService : GrazieAuthEntity {
    val service: String
    val stage: String
    val tokenId: String
}
