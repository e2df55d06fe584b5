/*
 * Models file-system entries as a serializable tree of files and folders that can be walked, and
 * builds them from a read-only file system provider or from a content search match. A File carries
 * its path, hidden flag, content type, size and content. That content is either nothing, full text
 * with a truncation flag, or a list of snippets. A Folder holds an optional list of child entries
 * and a total count. The factory methods build folders without children and store paths as the
 * provider's absolute path strings.
 */
package ai.grazie.code.files.tool.utils

import ai.grazie.code.files.model.FileMetadata
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.countRecursivelyFiles
import ai.grazie.code.files.model.search.content.ContentSearchProvider
import ai.grazie.code.files.model.text
import kotlinx.serialization.Serializable

@Serializable
sealed interface FileSystemEntry {
    val path: String
    val hidden: Boolean

    /** Calls [block] on this entry and on the listed entries below it, down to [depth] levels. */
    suspend fun visit(depth: Int, block: suspend (FileSystemEntry) -> Unit) {
        block(this)
        // Recursion stops when depth reaches 0 or a folder's entries are null. For example, depth
        // 1 on a folder visits the folder and its direct children but not grandchildren, and a
        // negative depth visits only this entry.
        if (this is Folder && depth > 0) entries?.forEach { it.visit(depth - 1, block) }
    }

    @Serializable
    data class File(
        override val path: String,
        val content: Content = Content.None,
        override val hidden: Boolean,
        val type: FileMetadata.FileContent,
        val size: Long,
    ) : FileSystemEntry {
        /**
         * The secondary constructors take hidden and type from FileMetadata; this one leaves
         * content as None.
         */
        constructor(path: String, metadata: FileMetadata, size: Long) : this(
            path = path,
            content = Content.None,
            hidden = metadata.hidden,
            type = metadata.content,
            size = size,
        )

        constructor(path: String, content: Content, metadata: FileMetadata, size: Long) : this(
            path = path,
            content = content,
            hidden = metadata.hidden,
            type = metadata.content,
            size = size,
        )

        /**
         * The XML and Markdown renderers match these content kinds exhaustively, so a new kind
         * needs a branch in each of them.
         */
        @Serializable
        sealed interface Content {
            @Serializable
            data object None : Content

            @Serializable
            data class Text(val text: String, val truncated: Boolean = false) : Content

            @Serializable
            data class Excerpt(val excerpts: List<Snippet>) : Content {
                @Serializable
                data class Snippet(val text: String)
            }
        }
    }

    /**
     * Null entries means the children were not listed; visit and both renderers treat this like an
     * empty list.
     */
    @Serializable
    data class Folder(
        override val path: String,
        val entries: List<FileSystemEntry>? = null,
        override val hidden: Boolean,
        val total: Int,
    ) : FileSystemEntry

    companion object {
        /**
         * Builds an entry for [path], or returns null when the file system has no metadata for it.
         */
        suspend fun <Path> of(path: Path, fs: FileSystemProvider.ReadOnly<Path>): FileSystemEntry? {
            // Missing metadata yields null instead of an entry. Both branches of the when below
            // return, so the function has no fall-through path.
            val metadata = fs.metadata(path) ?: return null
            when (metadata.type) {
                FileMetadata.FileType.File ->
                    return File(
                        path = fs.toAbsolutePathString(path),
                        metadata = metadata,
                        size = fs.size(path),
                    )

                FileMetadata.FileType.Directory -> {
                    return Folder(
                        path = fs.toAbsolutePathString(path),
                        hidden = metadata.hidden,
                        total = fs.countRecursivelyFiles(path),
                    )
                }
            }
        }

        /**
         * The file of a content [match], with one snippet per matched range: the range's lines with
         * [around] lines on each side, cut to [maxSnippetSize] characters.
         */
        suspend fun <Path> of(
            match: ContentSearchProvider.ContentMatch<Path>,
            fs: FileSystemProvider.ReadOnly<Path>,
            maxSnippetSize: Int,
            around: Int = 2,
        ): File? {
            // Null is returned before the file's text is read when the matched file has no
            // metadata.
            val metadata = fs.metadata(match.file) ?: return null
            val text = fs.text(match.file)
            // Each matched range gives one snippet, and take cuts it to at most maxSnippetSize
            // characters. For example, a 500-character excerpt with maxSnippetSize 200 keeps its
            // first 200, while a negative maxSnippetSize makes take throw
            // IllegalArgumentException.
            val snippets = match.matches.map { File.Content.Excerpt.Snippet(text.excerpt(it, around).take(maxSnippetSize)) }
            // Using the FileMetadata constructor means hidden and type come from the file's
            // metadata and size comes from the provider.
            return File(fs.toAbsolutePathString(match.file), File.Content.Excerpt(snippets), metadata, fs.size(match.file))
        }
    }
}
