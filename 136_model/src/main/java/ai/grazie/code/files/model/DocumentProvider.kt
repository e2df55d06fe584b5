package ai.grazie.code.files.model

import kotlinx.serialization.Serializable

/**
 * Documents of files: opens the document of a path and gives its text. [Document] is whatever the provider keeps
 * for an open file (for a plain file system, the path itself).
 */
interface DocumentProvider<Path, Document> : DocumentAPI<Path, Document>, CodeFragmentProvider<Document> {
    override suspend fun text(document: Document): CharSequence

    override suspend fun textFragment(document: Document, range: DocumentRange): String = range.substring(text(document))

    /** Changes the text of documents. */
    interface Edit<Path, Document> {
        /** Replaces the text that [range] covers, or the whole text when [range] is null, with [text]. */
        suspend fun setText(document: Document, text: String, range: DocumentRange? = null)
    }

    /** A place in a text: zero-based line and column. */
    @Serializable
    data class Position(val line: Int, val column: Int)

    /** The text between [start] (inclusive) and [end] (exclusive). */
    @Serializable
    data class DocumentRange(val start: Position, val end: Position) {
        /** The number of lines the range touches. */
        val lines: Int get() = end.line - start.line + 1

        val isMultiline: Boolean get() = end.line > start.line

        fun substring(text: CharSequence): String = text.substring(start.toOffset(text), end.toOffset(text))
    }
}

/** Offsets, positions and texts of documents. */
object Documents {
    fun toPosition(offset: Int, text: CharSequence): DocumentProvider.Position {
        var line = 0
        var lineStart = 0
        for (i in 0 until offset.coerceAtMost(text.length)) {
            if (text[i] == '\n') {
                line++
                lineStart = i + 1
            }
        }
        return DocumentProvider.Position(line, offset - lineStart)
    }

    /** The offset of [position] in [text]; a line past the end gives the text's length, a column is kept in its line. */
    fun toOffset(position: DocumentProvider.Position, text: CharSequence): Int {
        var lineStart = 0
        repeat(position.line) {
            val next = text.indexOf('\n', lineStart)
            if (next < 0) return text.length
            lineStart = next + 1
        }
        val lineEnd = text.indexOf('\n', lineStart).let { if (it < 0) text.length else it }
        return (lineStart + position.column).coerceAtMost(lineEnd)
    }

    suspend fun <Path, Document> charsByPath(provider: DocumentProvider<Path, Document>, path: Path): CharSequence? =
        provider.document(path)?.let { provider.text(it) }

    suspend fun <Path, Document> textByPath(provider: DocumentProvider<Path, Document>, path: Path): String? =
        charsByPath(provider, path)?.toString()

    /** The offset where the line holding [offset] begins. */
    fun getCurrentLineBeginning(text: CharSequence, offset: Int): Int = text.lastIndexOf('\n', offset - 1) + 1

    /** The offset where the line holding [offset] ends, before its line break. */
    fun getCurrentLineEndExclusive(text: CharSequence, offset: Int): Int =
        text.indexOf('\n', offset).let { if (it < 0) text.length else it }
}

@JvmName("offsetToPosition")
fun Int.toPosition(text: CharSequence): DocumentProvider.Position = Documents.toPosition(this, text)

fun toPosition(offset: Int, text: CharSequence): DocumentProvider.Position = Documents.toPosition(offset, text)

fun DocumentProvider.Position.toOffset(text: CharSequence): Int = Documents.toOffset(this, text)

suspend fun <Path, Document> DocumentProvider<Path, Document>.charsByPath(path: Path): CharSequence? = Documents.charsByPath(this, path)

suspend fun <Path, Document> DocumentProvider<Path, Document>.textByPath(path: Path): String? = Documents.textByPath(this, path)

/** Ranges are shared by all document APIs, so this gives [range] itself. */
fun asKoogDocumentRange(range: DocumentProvider.DocumentRange): DocumentProvider.DocumentRange = range

/** A range of offsets in a text: [start] inclusive, [end] exclusive. */
@Serializable
data class TextRange(val start: Int, val end: Int) {
    val length: Int get() = end - start
}

fun String.substring(range: TextRange): String = substring(range.start, range.end)
