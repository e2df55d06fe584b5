/*
 * Exposes folder listing to a language model as tools that resolve a model-supplied relative path
 * against a fixed base through FileSystemProvider.Select and return the entries one per line.
 * Every entry point first passes the path through staysInsideBase, so absolute paths, drive
 * prefixes and parent segments never reach the provider. ListFilesTool splits the work into
 * validate, which also requires an existing directory, and doEval, which lists. The deprecated
 * ListFiles does both in one process call.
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

object FileSystemTools {
    /**
     * The check is purely textual and never touches the file system. A leading slash or backslash
     * fails, as does a colon as the second character (for example "C:docs"). Any segment equal to
     * ".." after splitting on both separators also fails, so "a/../b" is rejected while "a/..b"
     * and the empty string pass.
     */
    private fun staysInsideBase(relative: String): Boolean {
        if (relative.startsWith("/") || relative.startsWith("\\")) return false
        if (relative.length > 1 && relative[1] == ':') return false
        return relative.split('/', '\\').none { it == ".." }
    }

    object Select {
        class ListFilesTool<Path>(
            private val base: Path,
            private val provider: FileSystemProvider.Select<Path>,
        ) : LLMFunctionTool() {
            override val name: String = "list_files"
            override val description: String = "List files and directories in working directory."

            private val path = LLMToolArgument.string("path", "Path to folder relative to working directory.")

            override suspend fun validate(values: JsonObject): Result<Unit> {
                val relative = path.get(values).getOrElse { return Result.failure(it) }
                if (!staysInsideBase(relative))
                    return Result.failure(Exception("Provided path is outside of working directory"))

                val folder = provider.fromRelativeString(base, relative)
                if (!provider.isDirectory(folder))
                    return Result.failure(Exception("Provided path doesn't exist or is not a directory"))

                return Result.success(Unit)
            }

            /**
             * Repeats the bounds check so it does not depend on validate having run, but skips the
             * directory check, leaving a missing folder to the provider's list call.
             */
            override suspend fun doEval(values: JsonObject): Result<TasksChatMessage> {
                val relative = path.get(values).getOrElse { return Result.failure(it) }
                if (!staysInsideBase(relative))
                    return Result.failure(Exception("Provided path is outside of working directory"))

                val files = provider.list(provider.fromRelativeString(base, relative))
                // An empty folder yields empty message content.
                val content = files.joinToString("\n") { provider.toPathString(it) }

                return Result.success(TasksChatFunctionCallMessage(name, content))
            }

            override fun schema(): JsonObject = this.schema(path)
        }
    }

    @Deprecated(message = "Use ListFilesTool instead")
    object ListFiles {
        fun <Path> tool(base: Path, provider: FileSystemProvider.Select<Path>): LLMTool<ListFiles> = object : LLMTool<ListFiles>(
            "list",
            "List files and directories in working directory.",
            ListFiles.Companion
        ) {
            // Rejections come back as returned text rather than a failure, so the model sees them
            // as ordinary tool output.
            override suspend fun process(input: ListFiles): String {
                if (!staysInsideBase(input.path))
                    return "Provided path is outside of working directory"
                val files = provider.list(provider.fromRelativeString(base, input.path))
                return files.joinToString("\n") { provider.toPathString(it) }
            }
        }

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
    }
}
