package ai.grazie.code.files.jvm

import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.Documents
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.readText
import kotlin.io.path.writeText

/** Documents of local files: the document of a path is the path, its text is the file read as UTF-8. */
object JVMDocumentProvider : DocumentProvider<Path, Path> {
    /** The path itself when it is a regular file, else null. */
    override suspend fun document(path: Path): Path? = path.takeIf { Files.isRegularFile(it) }

    override suspend fun text(document: Path): CharSequence = document.readText()

    /** Writes into the files on disk. */
    object Edit : DocumentProvider.Edit<Path, Path> {
        override suspend fun setText(document: Path, text: String, range: DocumentProvider.DocumentRange?) {
            val newText = if (range == null) text else document.readText().let { old ->
                old.replaceRange(
                    Documents.toOffset(range.start, old),
                    Documents.toOffset(range.end, old),
                    text,
                )
            }
            document.toAbsolutePath().parent?.let { Files.createDirectories(it) }
            document.writeText(newText)
        }
    }
}
