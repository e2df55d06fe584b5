/*
 * Exposes file text search to an agent as two tools, one for plain text and one for regular
 * expressions, which the plain and regex builder extensions register on a ToolStage. Each tool
 * receives decoded Args, turns the path string into a provider Path through the shared
 * serialization, and collects the provider's match flow. Each match becomes one
 * "absolutePath:line:startColumn-endColumn" line, and the lines are joined with newlines. An empty
 * result and any exception are both returned as an explanatory StringResult rather than thrown.
 */
package ai.grazie.code.files.tool

import ai.grazie.code.agents.core.tools.Tool
import ai.grazie.code.agents.core.tools.ToolDescriptor
import ai.grazie.code.agents.core.tools.ToolParameterDescriptor
import ai.grazie.code.agents.core.tools.ToolParameterType
import ai.grazie.code.agents.core.tools.ToolStage
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.TextSearchProvider
import kotlinx.coroutines.flow.fold
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.take
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Holds the builder extensions and the two tool classes, and keeps no state of its own.
 */
object TextSearchTools {
    /**
     * Can only be called with a ToolStage.Builder receiver, and adds one new PlainSearchTool to it
     * for each call.
     */
    fun <Path> ToolStage.Builder.plain(
        search: TextSearchProvider.Plain<Path>,
        serialization: FileSystemProvider.Serialization<Path>,
    ) {
        tool(PlainSearchTool(search, serialization))
    }

    /**
     * Works like plain, but registers a RegexSearchTool backed by a regex-capable provider.
     */
    fun <Path> ToolStage.Builder.regex(
        search: TextSearchProvider.Regex<Path>,
        serialization: FileSystemProvider.Serialization<Path>,
    ) {
        tool(RegexSearchTool(search, serialization))
    }

    // Tool Implementations

    class PlainSearchTool<Path>(
        private val plainSearch: TextSearchProvider.Plain<Path>,
        internal val serialization: FileSystemProvider.Serialization<Path>
    ) : Tool<PlainSearchTool.Args, Tool.StringResult>() {
        /**
         * The path is an absolute path string, which serialization.fromAbsoluteString turns into a
         * Path at execution time.
         */
        @Serializable
        data class Args(
            val path: String,
            val query: String,
            val recursive: Boolean = true
        ) : Tool.Args

        override val argsSerializer: KSerializer<Args> = Args.serializer()
        override val resultSerializer: KSerializer<Tool.StringResult> = Tool.StringResult.serializer()

        /**
         * The descriptor lists only path and query as required, so a caller built from it leaves
         * out recursive and gets the default of true.
         */
        override val descriptor: ToolDescriptor = ToolDescriptor(
            name = "search_text_plain",
            description = ai.jetbrains.code.prompt.text.text {
                +"Performs a plain text search within files located at the specified path. "
                +"This tool is designed to search for exact text matches in file contents. "
                +"The 'path' parameter defines the root directory or file to start the search, and the 'query' parameter specifies the text to be located."
                +"It returns the file paths or content snippets where the text was found, or an informative message if there are no matches or an error occurs. "
                +"Please note that this tool does not support regex or partial matching capabilities."
            },
            requiredParameters = listOf(
                ToolParameterDescriptor(
                    name = "path",
                    description = ai.jetbrains.code.prompt.text.text {
                        +"Specifies the absolute path to the directory or file where the search is conducted. "
                        +"Example: '/data/documents'"
                    },
                    type = ToolParameterType.String
                ),
                ToolParameterDescriptor(
                    name = "query",
                    description = ai.jetbrains.code.prompt.text.text {
                        +"The exact plain text string that you wish to search for. "
                        +"Ensure that the text is properly cased as required. "
                        +"Example: 'Error 404'"
                    },
                    type = ToolParameterType.String
                ),
            )
        )

        override suspend fun execute(args: Args): Tool.StringResult {
            // The try covers path parsing, the search call and flow collection alike, so an error
            // at any of these stages becomes the failure message string.
            val result = try {
                plainSearch.searchIn(
                    path = serialization.fromAbsoluteString(args.path),
                    query = args.query,
                    recursive = true,
                ).map {
                    "${serialization.toAbsolutePathString(it.filePath)}:${it.lineNumber}:${it.startColumn}-${it.endColumn}"
                }.fold(StringBuilder()) { acc, result ->
                    if (acc.isNotEmpty()) acc.append("\n")
                    // A newline is added before every match except the first, so the output has no
                    // trailing newline. For example, two matches give
                    // "/a.txt:3:5-9\n/b.txt:1:0-4". A flow with no matches leaves the builder
                    // empty, and ifEmpty then turns that into "No matches found".
                    acc.append(result)
                }.toString()
                    .ifEmpty { "No matches found" }
            } catch (e: Exception) {
                "Failed to perform plain text search: ${e.message}"
            }

            // Success, no-match and failure all come back as a normal StringResult, so the caller
            // has to read the text to tell them apart.
            return Tool.StringResult(result)
        }
    }

    /**
     * Searches like PlainSearchTool, but with a pattern built from the arguments and a cap on how
     * many matches are collected.
     */
    class RegexSearchTool<Path>(
        private val regexSearch: TextSearchProvider.Regex<Path>,
        internal val serialization: FileSystemProvider.Serialization<Path>
    ) : Tool<RegexSearchTool.Args, Tool.StringResult>() {
        /**
         * The Args have no default values, which matches the descriptor listing all four
         * parameters as required. SerialName maps the JSON key case_sensitive to caseSensitive.
         */
        @Serializable
        data class Args(
            val path: String,
            val regex: String,
            val limit: Int,
            @SerialName("case_sensitive")
            val caseSensitive: Boolean
        ) : Tool.Args

        /**
         * These serializers serve the same role as in PlainSearchTool.
         */
        override val argsSerializer: KSerializer<Args> = Args.serializer()
        override val resultSerializer: KSerializer<Tool.StringResult> = Tool.StringResult.serializer()

        /**
         * The parameter names here have to match the serialized Args names, including
         * case_sensitive, or decoding the model's arguments will not line up.
         */
        override val descriptor: ToolDescriptor = ToolDescriptor(
            name = "search_text_regex",
            description = ai.jetbrains.code.prompt.text.text {
                +"Executes a regular expression search on file contents within the specified path."
                +"This tool is intended for advanced text search operations where patterns need to be defined using regex syntax."
                +"When using tool, consider utilizing the whole power of Regex -- do not provide simple plan searches, instead account for mismatches in terms of spacing, order or lack of some of the words."
                +"The tool will solely return search results and does not modify any files."
            },
            requiredParameters = listOf(
                ToolParameterDescriptor(
                    name = "path",
                    description = ai.jetbrains.code.prompt.text.text {
                        +"Specifies the starting directory or file for the search operation. "
                        +"Example: '/data/regex_search'"
                    },
                    type = ToolParameterType.String
                ),
                ToolParameterDescriptor(
                    name = "regex",
                    description = ai.jetbrains.code.prompt.text.text {
                        +"Defines the regular expression pattern to be used for matching text in files. "
                        +"Ensure that the pattern is a valid regex and consider testing it independently if unsure. "
                        +"Example: '^Error\\s[0-9]{3}$'"
                    },
                    type = ToolParameterType.String
                ),
                ToolParameterDescriptor(
                    name = "limit",
                    description = ai.jetbrains.code.prompt.text.text {
                        +"Indicates the maximum number of matching results to return. "
                        +"Provide a positive integer value to constrain the output and avoid excessive resource consumption. "
                        +"Example: '10'"
                    },
                    type = ToolParameterType.Integer
                ),
                ToolParameterDescriptor(
                    name = "case_sensitive",
                    description = ai.jetbrains.code.prompt.text.text {
                        +"A flag that determines if the search should be case sensitive. "
                        +"Set to 'true' for case sensitive matching, or 'false' for case insensitive matching. "
                        +"Example: 'false'"
                    },
                    type = ToolParameterType.Boolean
                ),
            )
        )

        override suspend fun execute(args: Args): Tool.StringResult {
            val result = try {
                // An invalid pattern makes the Regex constructor throw inside the try, which
                // yields "Failed to perform regex search: ...". IGNORE_CASE is added only when
                // caseSensitive is false. Flow.take requires a positive count, so a limit of 0 or
                // below throws IllegalArgumentException, which also ends up as the failure
                // message. A limit of 10 stops collecting after the tenth match.
                regexSearch.searchIn(
                    path = serialization.fromAbsoluteString(args.path),
                    regex = Regex(args.regex, if (!args.caseSensitive) setOf(RegexOption.IGNORE_CASE) else setOf()),
                    recursive = true,
                ).take(args.limit)
                    .map {
                        "${serialization.toAbsolutePathString(it.filePath)}:${it.lineNumber}:${it.startColumn}-${it.endColumn}"
                    }.fold(StringBuilder()) { acc, result ->
                        if (acc.isNotEmpty()) acc.append("\n")
                        // The joining works the same as in the plain tool, with one line per match
                        // and no trailing newline. Because take runs before map, at most limit
                        // lines are formatted.
                        acc.append(result)
                    }.toString()
                    .ifEmpty { "No matches found" }
            } catch (e: Exception) {
                "Failed to perform regex search: ${e.message}"
            }

            // As in the plain tool, every outcome is wrapped in a StringResult instead of being
            // thrown.
            return Tool.StringResult(result)
        }
    }
}
