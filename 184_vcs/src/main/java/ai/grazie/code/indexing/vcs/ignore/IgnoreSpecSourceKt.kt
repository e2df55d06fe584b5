/*
 * Reads a path as UTF-8 text, giving null when no regular file is there and
 * UnreadableIgnoreSpecException when an existing file fails to read.
 */
@file:JvmName("IgnoreSpecSourceKt")

package ai.grazie.code.indexing.vcs.ignore

import ai.grazie.code.indexing.ce.model.EmbFileSystemProvider
import java.nio.file.Path
import java.util.concurrent.CancellationException

suspend fun EmbFileSystemProvider<Path>.readTextOrNull(path: Path): String? {
    if (!isFile(path)) return null
    return try {
        read(path).toString(Charsets.UTF_8)
    } catch (e: CancellationException) {
        throw e
    } catch (cause: Exception) {
        // Checking isFile again means a file that vanished after the first check yields null
        // instead of an error.
        if (!isFile(path)) null
        else throw UnreadableIgnoreSpecException("$path cannot be read", cause)
    }
}
