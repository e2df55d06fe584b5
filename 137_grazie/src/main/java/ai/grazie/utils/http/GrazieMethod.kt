package ai.grazie.utils.http

import ai.grazie.model.cloud.HttpMethod

/**
 * The API method of a ktor method; fails for a method that no API is declared with.
 */
val io.ktor.http.HttpMethod.grazieMethod: HttpMethod
    get() = HttpMethod.entries.firstOrNull { it.value == value } ?: error("Unsupported HTTP method $value")
