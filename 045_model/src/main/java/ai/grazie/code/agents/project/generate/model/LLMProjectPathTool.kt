/*
 * A base for agent tools that take a project-relative path argument. readPath checks the raw
 * string with staysInsideRoot before serialization turns it into a Path under the root, so a path
 * that leaves the root is never built. fileOrDirExists asks select for the file's metadata.
 */
package ai.grazie.code.agents.project.generate.model

import ai.grazie.code.files.model.FileMetadata
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.llm.tools.LLMAgentTool
import ai.grazie.llm.tools.LLMToolArgument
import kotlinx.serialization.json.JsonObject

public abstract class LLMProjectPathTool<Path> : LLMAgentTool<Path>() {
    protected val path: LLMToolArgument<String> = LLMToolArgument.string(
            name = "path",
            description = "Path of the file including file name with extension"
        )

    abstract val serialization: FileSystemProvider.Serialization<Path>
    abstract val select: FileSystemProvider.Select<Path>

    protected fun readPath(root: Path, values: JsonObject): Result<Path> =
        path.get(values).fold(
            onSuccess = { relative ->
                if (!staysInsideRoot(relative)) {
                    Result.failure(IllegalArgumentException("Path $relative points outside of the project root"))
                } else {
                    Result.success(serialization.fromRelativeString(root, relative))
                }
            },
            onFailure = { Result.failure(it) }
        )

    /**
     * The check looks only at the text of the path. A leading slash or a drive prefix such as C:
     * is refused. Each named segment adds one level of depth, and each ".." removes one. For
     * example, a/../../b goes 1, 0, -1 and fails, while a/./b/.. ends at 1 and passes.
     */
    private fun staysInsideRoot(relative: String): Boolean {
        if (relative.startsWith("/") || relative.startsWith("\\")) return false
        if (relative.length > 1 && relative[1] == ':' && relative[0].isLetter()) return false
        var depth = 0
        for (segment in relative.split('/', '\\')) {
            when (segment) {
                "", "." -> {}
                ".." -> if (--depth < 0) return false
                else -> depth++
            }
        }
        return true
    }

    protected suspend fun fileOrDirExists(path: Path, expectedType: FileMetadata.FileType? = null): Boolean {
        val metadata = select.metadata(path)
        // Null metadata means nothing exists at the path, and a null expectedType accepts any
        // type.
        return metadata != null &&
                (expectedType == null || metadata.type == expectedType)
    }
}
