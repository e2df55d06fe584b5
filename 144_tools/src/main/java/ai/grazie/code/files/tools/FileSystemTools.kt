/*
 * Lets a language model list a directory's entries through two tools: a deprecated LLMTool and a
 * function tool. Both resolve a caller-supplied relative path against a fixed base through a
 * FileSystemProvider.Select. They first reject paths that a shared, purely textual check finds
 * outside the base. They then return the listed entries' path strings joined by newlines. The
 * function tool's validate step also requires the target to be a directory, and doEval repeats the
 * containment check itself.
 */
package ai.grazie.code.files.tools

import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.llm.tools.LLMFunctionTool
import ai.grazie.llm.tools.LLMTool
import ai.grazie.llm.tools.LLMToolArgument
import ai.grazie.model.task.library.v2.chat.TasksChatFunctionCallMessage
import ai.grazie.model.task.library.v2.chat.TasksChatMessage
import ai.grazie.utils.json.schema.WithSerializableSchema
import ai.grazie.utils.json.schema.jsonSchema

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Suppress("DeprecatedCallableAddReplaceWith")
object FileSystemTools {
    /**
     * Walks the segments, split on both separators, and tracks depth. For example, "a/../b" gives
     * depths 1, 0, 1 and passes, while "../x" drops to -1 and fails.
     */
    private fun isWithinWorkingDirectory(relative: String): Boolean {
        if (relative.startsWith("/") || relative.startsWith("\\")) return false
        // A colon as second character rejects drive-qualified paths such as "C:foo".
        if (relative.length >= 2 && relative[1] == ':') return false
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
    @Deprecated("Use ListFilesTool instead")
    object ListFiles {
        @Serializable
        data class ListFiles(
            val path: String
        ) {
            companion object : WithSerializableSchema<ListFiles> {
                override val schema: String = jsonSchema {
                    string("path", "Path to folder relative to working directory.", false)
                }

                override val serializable: KSerializer<ListFiles> = serializer()
            }
        }

        fun <Path> tool(base: Path, provider: FileSystemProvider.Select<Path>): LLMTool<ListFiles> =
            object : LLMTool<ListFiles>(
                "list",
                "List files and directories in working directory.",
                ListFiles
            ) {
                override suspend fun process(input: ListFiles): String {
                    // require throws IllegalArgumentException, so an escaping path aborts the call
                    // instead of returning text.
                    require(isWithinWorkingDirectory(input.path)) { "Provided path is outside of working directory" }
                    val files = provider.list(provider.fromRelativeString(base, input.path))
                    // Each entry goes on its own line, and an empty directory yields an empty
                    // string.
                    return files.joinToString("\n") { provider.toPathString(it) }
                }
            }
    }

    object Select {
        class ListFilesTool<Path>(
            private val base: Path,
            private val provider: FileSystemProvider.Select<Path>,
        ) : LLMFunctionTool() {
            override val name: String = "list_files"
            override val description: String = "List files and directories in working directory."

            private val path: LLMToolArgument<String> = LLMToolArgument.string(
                "path",
                "Path to folder relative to working directory."
            )

            override suspend fun validate(values: JsonObject): Result<Unit> {
                // If reading the argument fails, that failure is returned unchanged.
                val path = this.path.get(values).getOrElse { return Result.failure(it) }

                if (!isWithinWorkingDirectory(path)) {
                    return Result.failure(Exception("Provided path is outside of working directory"))
                }
                // This check runs only here, so doEval lists whatever the provider returns for the
                // resolved path.
                if (!provider.isDirectory(provider.fromRelativeString(base, path))) {
                    return Result.failure(Exception("Provided path doesn't exist or is not a directory"))
                }
                return Result.success(Unit)
            }

            override suspend fun doEval(values: JsonObject): Result<TasksChatMessage> {
                val path = this.path.get(values).getOrElse { return Result.failure(it) }

                if (!isWithinWorkingDirectory(path)) {
                    return Result.failure(Exception("Provided path is outside of working directory"))
                }
                // The path is re-read and re-checked because doEval works from the raw JSON
                // values, not from validate's result.
                val files = provider.list(provider.fromRelativeString(base, path))
                return Result.success(
                    TasksChatFunctionCallMessage(
                        name,
                        files.joinToString("\n") { provider.toPathString(it) }
                    )
                )
            }

            /**
             * The schema is built from the single path argument.
             */
            override fun schema(): JsonObject = schema(path)
        }
    }
}
