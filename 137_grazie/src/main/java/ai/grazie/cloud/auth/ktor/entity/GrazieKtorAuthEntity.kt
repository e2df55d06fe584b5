/*
 * Base for the Ktor principals; equality and hashing use only uid plus the exact runtime class.
 */
package ai.grazie.cloud.auth.ktor.entity

import ai.grazie.model.auth.GrazieAuthEntity
import ai.grazie.utils.mpp.UUID
import io.ktor.server.auth.Principal

sealed class GrazieKtorAuthEntity(val uid: String, open val uuid: UUID) : Principal, GrazieAuthEntity {
    override fun equals(other: Any?): Boolean = when {
        this === other -> true
        // A user and an application with equal uid still differ here.
        javaClass != other?.javaClass -> false
        uid != (other as GrazieKtorAuthEntity).uid -> false
        else -> true
    }

    override fun hashCode(): Int {
        return uid.hashCode()
    }
}
