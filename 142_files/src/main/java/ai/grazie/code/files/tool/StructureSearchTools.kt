/*
 * Exposes a glob search over file and folder paths as an agent tool that returns one string. The
 * two `glob` builder extensions register a `GlobSearchTool`, which holds a search provider and a
 * path serializer. The second overload builds a `JVMFileSearchProvider` rooted at a single path
 * from a read-only file system. On each call, `execute` streams matches from `searchByGlob`, turns
 * each into an absolute path string and joins them with newlines. It returns a message string
 * instead when nothing matches or an exception is thrown.
 */
package ai.grazie.code.files.tool

import ai.grazie.code.agents.core.tools.Tool
import ai.grazie.code.agents.core.tools.ToolDescriptor
import ai.grazie.code.agents.core.tools.ToolParameterDescriptor
import ai.grazie.code.agents.core.tools.ToolParameterType
import ai.grazie.code.agents.core.tools.ToolStage
import ai.grazie.code.files.jvm.JVMFileSearchProvider
import ai.grazie.code.files.model.FileSearchProvider
import ai.grazie.code.files.model.FileSystemProvider
import ai.jetbrains.code.prompt.text.text
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.map
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

object StructureSearchTools {
    fun <Path> ToolStage.Builder.glob(
        fileSearch: FileSearchProvider<Path>,
        serialization: FileSystemProvider.Serialization<Path>,
    ): Unit = tool(GlobSearchTool(fileSearch, serialization))

    /**
     * The `fs` argument must also implement `Select` and `Serialization`; otherwise the `as` casts
     * throw `ClassCastException` when the tool is registered. The search is limited to the one
     * given `root`.
     */
    fun <Path> ToolStage.Builder.glob(
        root: Path,
        fs: FileSystemProvider.ReadOnly<Path>,
    ): Unit = glob(
        JVMFileSearchProvider(fs as FileSystemProvider.Select, listOf(root)),
        fs as FileSystemProvider.Serialization<Path>,
    )

    /**
     * Holds no state besides the provider and serializer, so each `execute` call stands alone.
     */
    class GlobSearchTool<Path>(
        private val search: FileSearchProvider<Path>,
        private val serialization: FileSystemProvider.Serialization<Path>,
    ) : Tool<GlobSearchTool.Args, Tool.StringResult>() {
        // The `@SerialName` maps the JSON key `case_sensitive` onto `caseSensitive`, so all three
        // serial names match the parameter names listed in `descriptor`.
        @Serializable
        data class Args(val glob: String, val limit: Int, @SerialName("case_sensitive") val caseSensitive: Boolean) : Tool.Args

        override val argsSerializer: KSerializer<Args> = Args.serializer()
        override val resultSerializer: KSerializer<StringResult> = StringResult.serializer()

        // The parameter names and types listed here must stay in step with `Args`, since arguments
        // are decoded with `argsSerializer`.
        override val descriptor: ToolDescriptor = ToolDescriptor(
            "file_system_structure_search",
            text {
                +"Searches through file and folder paths using a glob expression. "
                +"The tool traverses the file system, matching paths against the provided glob pattern, and it returns absolute path strings for all matches found. "
                +"By default, the search is case insensitive unless overridden by the parameter. "
                +"This tool is designed solely for searching and does not modify any files or directories. "
                +"In cases where no paths match the criteria or an error occurs, a helpful message is returned instead."
            },
            listOf(
                ToolParameterDescriptor(
                    name = "glob",
                    description = text {
                        +"Specifies the glob expression for matching file and directory paths. "
                        +"This expression is applied to absolute paths, so use '**' at the start if you need to match from the root. "
                        +"For example, to search for files containing 'Class' anywhere in the path, use '**Class**'."
                    },
                    type = ToolParameterType.String
                ),
                ToolParameterDescriptor(
                    name = "limit",
                    description = text {
                        +"Defines the maximum number of matching results to return. "
                        +"It must be provided as a positive integer."
                    },
                    type = ToolParameterType.Integer
                ),
                ToolParameterDescriptor(
                    name = "case_sensitive",
                    description = text {
                        +"Indicates whether the search should be case sensitive. "
                        +"Provide 'true' to enable case sensitive matching, or 'false' to ignore letter casing."
                    },
                    type = ToolParameterType.Boolean
                )
            )
        )

        override suspend fun execute(args: Args): StringResult {
            // The `try` covers the whole collection, so a failure partway through discards any
            // paths already appended and returns only the failure message.
            return try {
                buildString {
                    // `limit` and `caseSensitive` are passed through without checks. Any bound or
                    // default for them comes from the provider.
                    search.searchByGlob(
                        pattern = args.glob,
                        type = FileSearchProvider.Type.FilesAndDirectories,
                        limit = args.limit,
                        caseSensitive = args.caseSensitive,
                    ).map { serialization.toAbsolutePathString(it) }
                        .collect {
                            // A separator goes before every path except the first. For example,
                            // matches `/a` then `/b` build `"/a\n/b"` with no trailing newline.
                            if (isNotEmpty()) append("\n")
                            append(it)
                        }
                }.ifEmpty { "No matches found for the given glob pattern" }
            } catch (e: Exception) {
                "Failed to perform file search: ${e.message}"
            }.let(::StringResult)
        }
    }
}
