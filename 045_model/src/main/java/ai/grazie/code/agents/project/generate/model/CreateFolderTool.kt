/*
 * Exposes folder creation as a named tool that works like CreateFileTool: validation uses the same
 * validateFileOrFolderNotExist helper, and evaluation parses the target path from the JSON
 * arguments.
 */
package ai.grazie.code.agents.project.generate.model

import ai.grazie.code.files.model.FileMetadata
import ai.grazie.code.files.model.FileSystemProvider
import kotlinx.serialization.json.JsonObject

public class CreateFolderTool<Path : Any>(
    override val select: FileSystemProvider.Select<Path>,
    override val write: FileSystemProvider.Write<Path>,
    override val serialization: FileSystemProvider.Serialization<Path>,
) : WriteableLLMProjectPathTool<Path>() {

    override val name: String = "Create_folder"
    override val description: String = "Creates folder (and all folders on the path) on the filesystem"

    override suspend fun validate(context: Path, values: JsonObject): Result<Unit> {
        return validateFileOrFolderNotExist(context, values)
    }

    override suspend fun doEval(context: Path, values: JsonObject): Result<Path> {
        val path = readPath(context, values).getOrElse { return Result.failure(it) }
        // Only the Directory type differs from CreateFileTool, and the Result carries whatever
        // createRecursively returns.
        return createRecursively(context, path, type = FileMetadata.FileType.Directory)
    }

    /**
     * Like CreateFileTool, the schema lists only the path argument.
     */
    override fun schema(): JsonObject = schema(path)

}
