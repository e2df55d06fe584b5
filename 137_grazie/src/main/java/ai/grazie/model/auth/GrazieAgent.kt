package ai.grazie.model.auth

import kotlinx.serialization.Serializable

/**
 * The client program that makes a call: its [name] and [version].
 */
@Serializable
data class GrazieAgent(val name: String, val version: String)
