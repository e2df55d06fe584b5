/*
 * Path and text helpers: paths become slash-separated without trailing slashes and are shortened
 * to 150 characters by keeping a head, an ellipsis and the last two segments, and file text gets
 * LF line endings. The JvmName wrappers expose the extensions as plain calls.
 */
package ai.grazie.code.indexing.types.utils

import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging
import java.io.File

object FileUtils {
    const val MAX_SIZE_BYTES = 10 * 1024 * 1024
    const val UNIX_SEPARATOR = '/'
    const val WINDOWS_SEPARATOR = '\\'
    const val MAX_PATH_LENGTH_CHARS = 150

    @JvmName("normalizedPath") fun toNormalizedPath(path: String): String = path.toNormalizedPath()
    @JvmName("abbreviatedPath") fun toAbbreviatedPath(path: String): String = path.toAbbreviatedPath()
    @JvmName("normalizedFileContent") fun normalizeFileContent(content: CharSequence): CharSequence = content.normalizeFileContent()

    fun String.toSystemSpecificPath(): String {
        return this.replace('/', File.separatorChar)
    }

    fun String.toNormalizedPath(): String {
        var normalized = this
            .replace(WINDOWS_SEPARATOR, UNIX_SEPARATOR)
            .replace(File.separatorChar, UNIX_SEPARATOR)
        // Keeps a lone "/" and drive roots such as "C:/" intact, while "a/b//" becomes "a/b".
        if (normalized.length > 1 && !normalized.endsWith(":$UNIX_SEPARATOR")) {
            normalized = normalized.trimEnd(UNIX_SEPARATOR)
        }
        return normalized
    }

    fun String.toAbbreviatedPath(): String {
        val normalized = this.toNormalizedPath()
        if (normalized.length <= MAX_PATH_LENGTH_CHARS) return normalized

        val segments = normalized.split(UNIX_SEPARATOR)
        val filename = segments.last()
        val segmentCount = segments.size

        if (segmentCount <= 2) return filename

        val parent = segments[segmentCount - 2]
        val tail = "$parent/$filename"
        val ellipsis = "..."

        // Tries the longest head first and drops one leading segment per step, so the result keeps
        // as much of the start as fits.
        for (numHeadSegments in (segmentCount - 3) downTo 1) {
            val head = segments.take(numHeadSegments).joinToString(UNIX_SEPARATOR.toString())
            val candidate = "$head/$ellipsis/$tail"
            if (candidate.length <= MAX_PATH_LENGTH_CHARS) return candidate
        }

        // If even a one-segment head is too long, fall back to parent/filename, then to the
        // filename alone, which may still exceed the limit.
        return if (tail.length <= MAX_PATH_LENGTH_CHARS) tail else filename
    }

    /**
     * Converts CRLF and bare CR to LF.
     */
    fun CharSequence.normalizeFileContent(): CharSequence = Regex("\\r\\n?").replace(this, "\n")

    fun augmentQueryWithPathFilter(query: String, pathFilter: String?): String {
        return if (pathFilter != null) "Path: ${pathFilter.toAbbreviatedPath()}\n---\n$query" else query
    }

    val logger: KLogger = KotlinLogging.logger {}
}
