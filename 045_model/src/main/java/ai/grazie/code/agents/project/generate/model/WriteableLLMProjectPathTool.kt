package ai.grazie.code.agents.project.generate.model

import ai.grazie.code.files.model.FileMetadata
import ai.grazie.code.files.model.FileSystemProvider
import kotlinx.serialization.json.JsonObject

/**
 * An abstract class for the path tool, allowing to write content to the filesystem
 */
public abstract class WriteableLLMProjectPathTool<Path> : LLMProjectPathTool<Path>() {
    /**
     * Write operation to use for the filesystem
     */
    public abstract val write: FileSystemProvider.Write<Path>

    /**
     * Creates [path] with the given [type], creating missing parent directories up to [root] first.
     */
    protected suspend fun createRecursively(
        root: Path,
        path: Path,
        type: FileMetadata.FileType
    ): Result<Path> {
        // The walk up through parents stops only here, so path must be root or lie under it.
        if (path == root)
            return Result.success(root)

        val parent = select.parent(path)!!

        // Parents are created before the child. Every level returns root, so fileName is relative
        // to root: root /p, path /p/a/b gives a/b.
        val parentDir = createRecursively(root, parent, FileMetadata.FileType.Directory).getOrElse { return Result.failure(it) }
        val fileName = select.relativize(parentDir, path)!!
        write.create(parentDir, fileName, type)

        return Result.success(root)
    }

    protected suspend fun validateFileOrFolderNotExist(context: Path, values: JsonObject): Result<Unit> {
        val path = readPath(context, values).getOrElse { return Result.failure(it) }
        // No type is passed, so an existing file or directory both fail.
        val exists = fileOrDirExists(path)
        if (exists) return Result.failure(IllegalStateException("File on path '$path' already exists"))
        return Result.success(Unit)
    }
}
