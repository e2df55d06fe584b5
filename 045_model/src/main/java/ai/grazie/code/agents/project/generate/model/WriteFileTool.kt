/*
 * Provides a tool that replaces the whole text of an existing file with content taken from JSON
 * arguments. validate only accepts a path that names an existing file. doEval reads the path and
 * content, fetches the document and sets its text.
 */
package ai.grazie.code.agents.project.generate.model

import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.FileMetadata
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.llm.tools.LLMToolArgument
import kotlinx.serialization.json.JsonObject

/**
 * A tool to write files
 */
public class WriteFileTool<Path, Document>(
    private val documentProvider: DocumentProvider<Path, Document>,
    private val documentEdit: DocumentProvider.Edit<Path, Document>,
    override val select: FileSystemProvider.Select<Path>,
    override val serialization: FileSystemProvider.Serialization<Path>
) : LLMProjectPathTool<Path>() {
    /**
     * The replacement text, read from the "content" key of the argument object.
     */
    private val content: LLMToolArgument<String> =
        LLMToolArgument.string("content", "Fixed and improved content of the file")

    override val name: String = "Write_file"
    override val description: String = "Writes to existing file on the filesystem"

    override suspend fun validate(context: Path, values: JsonObject): Result<Unit> {
        val path = readPath(context, values).getOrElse { return Result.failure(it) }
        val exists = fileOrDirExists(path, FileMetadata.FileType.File)
        // A directory at the path also fails here, because existence is checked for the File type.
        if (!exists) return Result.failure(IllegalStateException("File on path '$path' does not exist"))
        return Result.success(Unit)
    }

    /**
     * doEval does not repeat the existence check from validate.
     */
    override suspend fun doEval(context: Path, values: JsonObject): Result<Path> {
        val path = readPath(context, values).getOrElse { return Result.failure(it) }
        val content = this.content[values].getOrElse { return Result.failure(it) }

        // A null document fails before any edit is made.
        val document = documentProvider.document(path) ?: return Result.failure(
            IllegalStateException("Document for $path couldn't be obtained")
        )

        documentEdit.setText(document, content)
        // This returns the context path, not the written file's path.
        return Result.success(context)
    }

    public override fun schema(): JsonObject {
        // The schema lists the path and content arguments.
        return schema(path, content)
    }
}
