/*
 * Builds the OpenAPI security schemes and the per-AuthType requirement that points at them. An
 * AuthType's lowercased name is both its key in the schemes map and the name in its requirement,
 * which links the two.
 */
package ai.grazie.cloud.swagger.ui

import ai.grazie.model.cloud.AuthType
import io.swagger.v3.oas.models.security.SecurityRequirement
import io.swagger.v3.oas.models.security.SecurityScheme

/**
 * The receiver is never read, so User and Service get identical JWT-header schemes that differ
 * only by map key.
 */
private fun AuthType.toSwaggerSecurityScheme() = SecurityScheme().apply {
    type = SecurityScheme.Type.APIKEY
    name = "Grazie-Authenticate-JWT"
    `in` = SecurityScheme.In.HEADER
}

val AuthType.securityRequirement: SecurityRequirement get() = SecurityRequirement().addList(openApiName)

/**
 * The getter rebuilds a fresh map on every access.
 */
val securitySchemas: Map<String, SecurityScheme>
    get() {
        val defaultSecuritySchemas = listOf(AuthType.User, AuthType.Service).associate { it.openApiName to it.toSwaggerSecurityScheme() }
        val jbaTokenAuthorization = "jbaIdToken" to SecurityScheme().apply {
            type = SecurityScheme.Type.APIKEY
            name = "Authorization"
            description = "JBA oauth id token. Should be in Bearer format - Bearer {token}"
            `in` = SecurityScheme.In.HEADER
        }
        // Adding a pair gives a new map, and an existing equal key would be replaced.
        return defaultSecuritySchemas + jbaTokenAuthorization
    }

private val AuthType.openApiName: String get() = name.lowercase()
