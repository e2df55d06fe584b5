/*
 * Turns paths, content kinds and document ranges into short strings for tool output: link tags a
 * path with its metadata kind, and excerpt cuts whole lines around a range.
 */
package ai.grazie.code.files.tool.utils

import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.FileMetadata
import ai.grazie.code.files.model.FileSystemProvider
import kotlin.math.max
import kotlin.math.min

// Absolute path of [path], prefixed by its kind when the metadata is known.
internal suspend fun <Path> link(path: Path, select: FileSystemProvider.Select<Path>): String = with(select) {
    val metadata = metadata(path)
    return when (metadata?.type) {
        FileMetadata.FileType.File -> "file: ${toAbsolutePathString(path)}"
        FileMetadata.FileType.Directory -> "folder: ${toAbsolutePathString(path)}"
        // Without metadata the absolute path is returned with no kind prefix.
        null -> toAbsolutePathString(path)
    }
}

internal val FileMetadata.FileContent.llmText: String
    get() = when (this) {
        FileMetadata.FileContent.Text -> "text"
        FileMetadata.FileContent.Binary -> "binary"
        FileMetadata.FileContent.Inapplicable -> "unknown"
    }

// Lines covered by [range], widened by [around] lines on each side.
internal fun CharSequence.excerpt(range: DocumentProvider.DocumentRange, around: Int = 1): String {
    val rangeWithRadius = DocumentProvider.DocumentRange(
        start = DocumentProvider.Position(max(range.start.line - around, 0), 0),
        end = DocumentProvider.Position(min(range.end.line + around + 1, lines().size), 0)
    )
    return rangeWithRadius.substring(this)
}
