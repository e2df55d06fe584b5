/*
 * Exposes service metadata as an OpenAPI Info block: title and version come from the metadata, and
 * the description is fixed text.
 */
package ai.grazie.cloud.swagger.ui

import ai.grazie.cloud.ServiceMetadata

import io.swagger.v3.oas.models.info.Info

val ServiceMetadata.openapiInfo: Info
    get() {
        return Info().apply {
            this.title = serviceName
            this.description = "Description"
            this.version = this@openapiInfo.version
        }
    }
