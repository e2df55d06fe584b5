/*
 * An agent tool that replaces the whole text of one project file with content taken from the
 * call's JSON arguments, creating the file first when it does not exist. doEval resolves the path
 * through the inherited readPath, which refuses paths that leave the root, then reads the content
 * argument and passes both to writeOrCreateFile. Failures at any step come back as a failed Result
 * rather than as an exception.
 */
package ai.grazie.code.agents.project.generate.model

import ai.grazie.code.agents.project.generate.model.local.mapSuspend
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.FileMetadata
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.llm.tools.LLMToolArgument
import kotlinx.serialization.json.JsonObject
import kotlin.Result.Companion.failure
import kotlin.Result.Companion.success

class FixFileTool<Path, Document>(
    private val documentProvider: DocumentProvider<Path, Document>,
    private val documentEdit: DocumentProvider.Edit<Path, Document>,
    override val select: FileSystemProvider.Select<Path>,
    override val write: FileSystemProvider.Write<Path>,
    override val serialization: FileSystemProvider.Serialization<Path>,
) : WriteableLLMProjectPathTool<Path>() {
    private val content = LLMToolArgument.string(
        name = "content",
        description = "Fixed and improved content of the file"
    )

    override val name: String = "Fix_file"

    override val description: String = "Fixes file content when content was incoherent"

    internal suspend fun writeOrCreateFile(
        root: Path,
        path: Path,
        content: String
    ) {
        // The directory check comes before the existence check, so an existing directory at this
        // path fails here instead of counting as an existing file.
        if (fileOrDirExists(path, FileMetadata.FileType.Directory)) {
            error("$path is a directory, not a file")
        }

        if (!fileOrDirExists(path)) {
            createRecursively(root, path, FileMetadata.FileType.File)
        }

        val document = documentProvider.document(path) ?: error("Document for $path couldn't be obtained")
        documentEdit.setText(document, text = content)
    }

    /**
     * Any arguments are accepted here; a bad path or missing content surfaces later as a failure
     * from doEval.
     */
    override suspend fun validate(context: Path, values: JsonObject): Result<Unit> = success(Unit)

    override suspend fun doEval(context: Path, values: JsonObject): Result<Path> {
        val path = readPath(context, values).getOrElse { return failure(it) }
        val content = content.get(values).getOrElse { return failure(it) }

        return runCatching { writeOrCreateFile(context, path, content) }
            .mapSuspend { success(context) }
    }

    override fun schema(): JsonObject = schema(path, content)
}
