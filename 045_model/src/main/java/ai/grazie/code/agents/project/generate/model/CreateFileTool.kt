/*
 * Exposes file creation as a named tool that takes a context path and a JSON object of arguments:
 * evaluation parses the target path and passes it to the inherited createRecursively helper with
 * the File type.
 */
package ai.grazie.code.agents.project.generate.model

import ai.grazie.code.files.model.FileMetadata
import ai.grazie.code.files.model.FileSystemProvider
import kotlinx.serialization.json.JsonObject

public class CreateFileTool<Path : Any>(
    override val select: FileSystemProvider.Select<Path>,
    override val write: FileSystemProvider.Write<Path>,
    override val serialization: FileSystemProvider.Serialization<Path>,
) : WriteableLLMProjectPathTool<Path>() {

    override val name: String = "Create_file"
    override val description: String = "Creates file on the filesystem"

    override suspend fun validate(context: Path, values: JsonObject): Result<Unit> {
        return validateFileOrFolderNotExist(context, values)
    }

    override suspend fun doEval(context: Path, values: JsonObject): Result<Path> {
        // If reading the path fails, that failure is returned at once, so createRecursively only
        // runs with a parsed path.
        val path = readPath(context, values).getOrElse { return Result.failure(it) }
        return createRecursively(context, path, type = FileMetadata.FileType.File)
    }

    /**
     * The argument schema is built from the inherited path member only.
     */
    override fun schema(): JsonObject = schema(path)

}
