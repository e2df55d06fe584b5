/*
 * Clamps substring ranges so bad indices give a shorter string and a log line instead of an
 * exception, and builds GitHub blob links from URL-encoded parts.
 */
package ai.grazie.code.indexing.advsearch.snippets

import ai.grazie.utils.mpp.URLEncoder
import io.github.oshai.kotlinlogging.KotlinLogging

private val logger = KotlinLogging.logger { }

internal fun CharSequence.safeSubstring(startIndex: Int, endIndex: Int): String {
    if (this.isEmpty()) return ""
    // Start is clamped to lastIndex, so an overshooting range still returns the last character:
    // for "abc" with 5..9, start becomes 2, end becomes 3, result "c".
    val actualStart = startIndex.coerceIn(0, this.lastIndex)
    // A lower bound of actualStart turns an inverted range into an empty string.
    val actualEnd = endIndex.coerceIn(actualStart, this.length)
    if (actualStart != startIndex || actualEnd != endIndex) {
        logger.info { "Invalid range for substring: $startIndex:$endIndex, actual: $actualStart:$actualEnd" }
    }
    return this.substring(actualStart, actualEnd)
}

/**
 * Builds a GitHub blob URL. Owner, repo and ref are URL-encoded, and each path segment is URL-encoded.
 */
internal fun githubBlobUrl(owner: String, repo: String, path: String, ref: String): String {
    val o = owner.encodeURIComponent()
    val r = repo.encodeURIComponent()
    val rf = ref.encodeURIComponent()
    // Splitting first keeps the slashes as path separators.
    val p = path.split("/").joinToString("/") { seg -> seg.encodeURIComponent() }
    return listOf("https://github.com", o, r, "blob", rf, p).joinToString("/")
}

private fun String.encodeURIComponent(): String = URLEncoder.encode(this)
