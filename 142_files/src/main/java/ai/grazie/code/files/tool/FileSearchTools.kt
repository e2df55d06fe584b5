/*
 * Exposes file search to an agent as a tool named search-files. tools registers one FileSearchTool
 * on a stage builder. The tool turns its decoded arguments into a query, an entry type and a
 * traversal filter for the search provider. It then narrows the provider's stream of paths to
 * entries strictly below the search path and joins their absolute strings one per line. Any
 * exception along the way, including an unknown type, becomes a failure message in the result.
 */
package ai.grazie.code.files.tool

import ai.grazie.code.agents.core.tools.Tool
import ai.grazie.code.agents.core.tools.ToolDescriptor
import ai.grazie.code.agents.core.tools.ToolParameterDescriptor
import ai.grazie.code.agents.core.tools.ToolParameterType
import ai.grazie.code.agents.core.tools.ToolStage
import ai.grazie.code.files.model.filter.TraversalFilter
import ai.grazie.code.files.model.FileSearchProvider
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.filter.not
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.fold
import kotlinx.coroutines.flow.map
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

object FileSearchTools {

    fun <Path> ToolStage.Builder.tools(
        fileSearch: FileSearchProvider<Path>,
        serialization: FileSystemProvider.Serialization<Path>,
        select: FileSystemProvider.Select<Path>,
    ) {
        tool(FileSearchTool(fileSearch, serialization, select))
    }

    class FileSearchTool<Path>(
        private val fileSearch: FileSearchProvider<Path>,
        private val serialization: FileSystemProvider.Serialization<Path>,
        private val select: FileSystemProvider.Select<Path>,
    ) : Tool<FileSearchTool.Args, Tool.StringResult>() {
        /**
         * Only path, query and type are required when decoding; limit defaults to 100 and
         * recursive to true.
         */
        @Suppress("unused")
        @Serializable
        data class Args(
            val path: String,
            val query: String,
            val type: String,
            val limit: Int = 100,
            val recursive: Boolean = true,
        ) : Tool.Args

        override val argsSerializer: KSerializer<Args> = Args.serializer()

        override val resultSerializer: KSerializer<Tool.StringResult> = Tool.StringResult.serializer()

        override val descriptor: ToolDescriptor = ToolDescriptor(
            name = "search-files",
            description = "Searches for files and directories by path components",
            listOf(
                ToolParameterDescriptor(
                    name = "path",
                    description = "Path to search in",
                    type = ToolParameterType.String
                ),
                ToolParameterDescriptor(
                    name = "query",
                    description = "List of path components to search for",
                    type = ToolParameterType.String
                ),
                ToolParameterDescriptor(
                    name = "type",
                    description = "Type of entries to search for (Files, Directories, FilesAndDirectories)",
                    type = ToolParameterType.String
                ),
                ToolParameterDescriptor(
                    name = "limit",
                    description = "Maximum number of results to return",
                    type = ToolParameterType.Integer
                ),
                ToolParameterDescriptor(
                    name = "recursive",
                    description = "Whether to search recursively in subdirectories",
                    type = ToolParameterType.Boolean
                ),
            )
        )

        /**
         * Matching ignores case, so Files, FILES and filesanddirectories are all accepted; any
         * other value throws, and execute reports that as a failure message.
         */
        private fun parseType(type: String): FileSearchProvider.Type = when (type.lowercase()) {
            "files" -> FileSearchProvider.Type.Files
            "directories" -> FileSearchProvider.Type.Directories
            "filesanddirectories" -> FileSearchProvider.Type.FilesAndDirectories
            else -> throw IllegalArgumentException("Unknown type: $type")
        }

        /**
         * Separators may be mixed and repeated: "src/main  Foo.kt" yields [src, main, Foo.kt],
         * because the empty pieces between adjacent separators are dropped.
         */
        private fun parseQuery(query: String): List<String> = query.split(" ", "/", "\\")
            .filter { it.isNotEmpty() }

        override suspend fun execute(args: Args): Tool.StringResult = try {
            val query = parseQuery(args.query)
            val type = parseType(args.type)
            val limit = args.limit
            // Entries outside the search path are excluded, except the folders that lead down to it,
            // which are walked through but are no matches. Non-recursive search also excludes entries
            // below it whose parent is not the search path; that comparison relies on the parsed path
            // being equal to what select.parent returns.
            val searchPath = serialization.fromAbsoluteString(args.path)
            val filter = !TraversalFilter<Path> { path, _ ->
                val relative = select.relativize(searchPath, path)
                if (relative == null) {
                    // True, meaning excluded, only for an entry that is neither below nor above
                    // the search path; an ancestor gives a non-null relative path here, so it
                    // stays walkable.
                    select.relativize(path, searchPath) == null
                } else {
                    // An empty relative path is the search path itself, which is never excluded;
                    // with recursive false, searchPath/a/b has parent searchPath/a and is
                    // excluded.
                    !args.recursive && relative.isNotEmpty() && select.parent(path) != searchPath
                }
            }

            // The limit goes to searchFiles, and entries removed afterwards are not replaced. The
            // next filter keeps only non-empty relative paths, dropping the search path itself and
            // the ancestors let through for traversal, so fewer than limit lines can come back.
            val results = fileSearch.searchFiles(query, type, limit, filter)
                .filter { !select.relativize(searchPath, it).isNullOrEmpty() }
                .map { serialization.toAbsolutePathString(it) }
                .fold(StringBuilder()) { acc, result ->
                    if (acc.isNotEmpty()) acc.append("\n")
                    // With the newline added only once the builder holds text, the output has one
                    // path per line and no trailing separator.
                    acc.append(result)
                }
                .toString()

            // Empty output is replaced by a fixed message, so the result text is never empty.
            Tool.StringResult(results.ifEmpty { "No matches found" })
        } catch (e: Exception) {
            Tool.StringResult("Failed to perform file search: ${e.message}")
        }
    }
}
