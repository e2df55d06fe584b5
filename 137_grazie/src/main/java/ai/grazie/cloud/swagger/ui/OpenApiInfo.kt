/*
 * Copies a service's name and version, plus a caller-given description, into an OpenAPI Info
 * object.
 */
package ai.grazie.cloud.swagger.ui

import ai.grazie.cloud.ServiceMetadata

import io.swagger.v3.oas.models.info.Info

internal fun ServiceMetadata.openapiInfo(description: String): Info = Info()
    .also {
        it.title = serviceName
        it.version = version
        it.description = description
    }
