/*
 * Sets caching for static content: a file whose path contains cachingPath gets a public max-age
 * Cache-Control, and each served file gets an ETag holding the version number.
 */
package ai.grazie.cloud.api.react

import io.ktor.http.CacheControl
import io.ktor.http.HttpHeaders
import io.ktor.server.http.content.StaticContentConfig
import java.net.URL

fun StaticContentConfig<URL>.configureCache(maxAgeSeconds: Int, version: Int, cachingPath: String = "/static/media") {
    cacheControl {
        if (it.path.contains(cachingPath)) listOf(CacheControl.MaxAge(maxAgeSeconds, visibility = CacheControl.Visibility.Public))
        else listOf()
    }
    modify { _, call ->
        call.response.headers.append(HttpHeaders.ETag, version.toString())
    }
}
