package ai.grazie.code.lsp.server.features

import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.Documents
import org.jetbrains.annotations.VisibleForTesting
import java.nio.file.Path
import java.net.URI

internal object LSPDocumentProvider : DocumentProvider<Path, Path> {

    /**
     * Keys come from Path.toUri(), which makes relative paths absolute, so edits and reads must
     * reach the same file by the same path.
     */
    private val documentMap: MutableMap<URI, StringBuilder> = mutableMapOf()

    override suspend fun document(path: Path): Path {
        return path
    }

    override suspend fun text(document: Path): CharSequence {
        return documentMap.getValue(document.toUri()).toString()
    }

    @VisibleForTesting
    fun doExist(document: Path): Boolean {
        return documentMap.contains(document.toUri())
    }

    /** The URIs of the open documents, in the order they were opened. */
    val openedFiles: List<URI>
        get() = documentMap.keys.toList()

    /**
     * Inserts or updates a [document] in the [documentMap].
     */
    fun openDocument(document: Path, text: String) {
        val uri = document.toUri()
        // Reopening a document discards its old buffer and any edits made to it.
        documentMap[uri] = StringBuilder(text)
    }

    /**
     * Removes the document entry from the [documentMap] for the provided [document].
     */
    fun closeDocument(document: Path) {
        val uri = document.toUri()
        documentMap.remove(uri)
    }

    /**
     * Resolves the URI of a file based on a [partialFileName], returning the complete URI of the file
     * that contains the [partialFileName] in its name.
     */
    fun resolvePartialFileName(partialFileName: String): URI {
        // Matches only the last path segment and takes the first hit in insertion order; throws
        // NoSuchElementException when nothing matches.
        return documentMap.keys.first { it.path.substringAfterLast('/').contains(partialFileName) }
    }

    object Edit : DocumentProvider.Edit<Path, Path> {

        override suspend fun setText(document: Path, text: String, range: DocumentProvider.DocumentRange?) {
            val uri = document.toUri()

            // Throws NoSuchElementException when the document was never opened or is already
            // closed.
            val content = documentMap.getValue(uri)

            // Without a range the whole content is replaced
            if (range == null) {
                content.clear()
                content.append(text)
            } else {
                // Both offsets are taken before the buffer changes, so each is measured against
                // the unedited text.
                val startOffset = Documents.toOffset(range.start, content)
                val endOffset = Documents.toOffset(range.end, content)
                content.replace(startOffset, endOffset, text)
            }
        }
    }
}
