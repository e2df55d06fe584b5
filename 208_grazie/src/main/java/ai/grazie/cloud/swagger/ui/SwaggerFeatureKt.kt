@file:JvmName("SwaggerFeatureKt")

package ai.grazie.cloud.swagger.ui

import io.ktor.http.ContentType
import io.ktor.http.withCharset

// Content types of the served Swagger UI files, keyed by file extension.
internal val contentTypes = mapOf(
    "html" to ContentType.Text.Html,
    "css" to ContentType.Text.CSS,
    "js" to ContentType.Text.JavaScript,
    "json" to ContentType.Application.Json.withCharset(Charsets.UTF_8),
    "png" to ContentType.Image.PNG
)
