/*
 * Helpers here turn file-system paths and text into the entry shapes used by file tools: a
 * labelled path string, line-padded excerpts, and whole-file or partial content. Partial content
 * always carries document ranges alongside its text. The entry builder then wraps such content
 * with name, size and type read from the same provider.
 */
package ai.grazie.code.files.tool.utils

import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.asKoogDocumentRange
import ai.koog.agents.ext.tool.file.model.FileSystemEntry
import ai.koog.agents.ext.tool.file.model.buildFileSize
import ai.koog.rag.base.files.FileMetadata
import ai.koog.rag.base.files.FileSystemProvider
import kotlin.math.max
import kotlin.math.min

/**
 * When metadata is null the bare absolute path is returned; otherwise the path is prefixed by its
 * type.
 */
public suspend fun <Path> link(path: Path, fs: FileSystemProvider.ReadOnly<Path>): String {
    return when (fs.metadata(path)?.type) {
        null -> fs.toAbsolutePathString(path)
        FileMetadata.FileType.File -> "file: ${fs.toAbsolutePathString(path)}"
        FileMetadata.FileType.Directory -> "folder: ${fs.toAbsolutePathString(path)}"
    }
}

public fun CharSequence.excerpt(
    range: DocumentProvider.DocumentRange,
    linesBefore: Int = 2,
    linesAfter: Int = 2,
): FileSystemEntry.File.Content.Excerpt.Snippet {
    val startPosition = DocumentProvider.Position(max(range.start.line - linesBefore, 0), 0)

    val endLineIndex = min(range.end.line + linesAfter, lines().size - 1)
    val endLine = lines().get(endLineIndex)
    // The end column is the full length of the end line, so the last line is included whole.
    val endPosition = DocumentProvider.Position(endLineIndex, endLine.length)
    val extendedRange = asKoogDocumentRange(DocumentProvider.DocumentRange(startPosition, endPosition))
    val text = extendedRange.substring(this)

    return FileSystemEntry.File.Content.Excerpt.Snippet(text, extendedRange)
}

public suspend fun <Path> buildFileEntry(
    fs: FileSystemProvider.ReadOnly<Path>,
    path: Path,
    content: FileSystemEntry.File.Content,
    metadata: FileMetadata
): FileSystemEntry.File {
    // The content type is looked up once and reused for both the size and the entry.
    val contentType = fs.getFileContentType(path)
    return FileSystemEntry.File(
        name = fs.name(path),
        extension = fs.extension(path),
        path = fs.toAbsolutePathString(path),
        isHidden = metadata.hidden,
        size = buildFileSize(fs, path, contentType),
        contentType = contentType,
        content = content,
    )
}

/**
 * Each range yields one snippet whose text is cut by that same range.
 */
public fun buildFileEntryContent(content: String, ranges: List<DocumentProvider.DocumentRange>): FileSystemEntry.File.Content =
    FileSystemEntry.File.Content.Excerpt(
        snippets = ranges.map { range ->
            FileSystemEntry.File.Content.Excerpt.Snippet(
                text = range.substring(content),
                documentRange = asKoogDocumentRange(range),
            )
        }
    )

public fun buildFileEntryContent(
    content: String,
    skipLines: Int?,
    takeLines: Int?
): FileSystemEntry.File.Content {
    val lines = content.lines()

    // Skip is applied before take, and a null count leaves the lines unchanged.
    val selectedLines = lines
        .run { skipLines?.let { drop(it) } ?: this }
        .run { takeLines?.let { take(it) } ?: this }

    val selectedContent = selectedLines.joinToString("\n")

    if (selectedLines.size != lines.size) {
        val start = DocumentProvider.Position(line = skipLines ?: 0, column = 0)

        // last line is not included, but since it is column=0, it's fine
        val end = DocumentProvider.Position(line = start.line + selectedLines.size, column = 0)

        return FileSystemEntry.File.Content.Excerpt(
            snippets = listOf(
                FileSystemEntry.File.Content.Excerpt.Snippet(
                    text = selectedContent,
                    documentRange = asKoogDocumentRange(DocumentProvider.DocumentRange(start, end))
                )
            )
        )
    }

    return FileSystemEntry.File.Content.Text(selectedContent)
}
