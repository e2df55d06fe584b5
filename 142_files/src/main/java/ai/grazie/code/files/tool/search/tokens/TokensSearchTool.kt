package ai.grazie.code.files.tool.search.tokens

import ai.grazie.code.files.model.search.content.TokensContentSearch
import ai.grazie.code.files.model.search.structure.StructureSearchProvider
import ai.grazie.code.files.tool.utils.buildFileEntry
import ai.grazie.code.files.tool.utils.excerpt
import ai.grazie.code.files.tool.utils.entry
import ai.grazie.code.agents.core.tools.Tool
import ai.grazie.code.agents.core.tools.annotations.LLMDescription
import ai.grazie.code.agents.core.tools.validate
import ai.grazie.code.agents.core.tools.validateNotNull
import ai.grazie.code.prompt.markdown.markdown
import ai.jetbrains.code.prompt.text.text
import ai.grazie.code.prompt.xml.xml
import ai.koog.rag.base.files.FileSystemProvider
import ai.koog.rag.base.files.filter.TraversalFilter
import ai.koog.rag.base.files.model.FileSystemEntry
import ai.koog.rag.base.files.model.buildFileSystemEntry
import ai.koog.rag.base.files.readText
import ai.koog.serialization.JSONSerializer
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Searches directories for files whose name, absolute path or content contains *all* provided tokens.
 *
 * ## Usage Notes:
 * * The search begins at the path specified in the `path` parameter.
 * * A file matches by **name** or **path** when all `tokens` are present in it, ignoring case.
 * * A file matches by **content** when all `tokens` are present in the file content.
 *
 * ## Arguments:
 * ### Required
 * * `tokens`: A list of tokens where ALL must be present in the file content for a match.
 * * `path`: The starting directory path for the search (absolute path recommended).
 * ### Optional
 * * `limit`: The maximum number of results to return. Defaults to 25.
 * * `skip`: The number of matching results to skip before returning, for pagination.
 * * `multi_line`: A boolean flag that determines if the search should be performed across multiple lines of content.
 * * `max_snippet_size`: The maximum number of characters in a returned snippet. Defaults to 500.
 *
 * @property fs The [FileSystemProvider.ReadOnly] instance that facilitates filesystem interactions (e.g., reading metadata, accessing file paths).
 * @property content The [TokensContentSearch] instance that performs the actual search within file contents.
 */
class TokensSearchTool<Path>(
    val content: TokensContentSearch<Path>,
    private val structure: StructureSearchProvider<Path>,
    internal val fs: FileSystemProvider.ReadOnly<Path>,
) : Tool<TokensSearchTool.Args, TokensSearchTool.Result>(
    argsSerializer = Args.serializer(),
    resultSerializer = Result.serializer(),
    TOOL_NAME,
    description = text {
        +"""Searches file content for the presence of specified text tokens."""
        +"""Finds files containing ALL 'tokens' within single line by default or mutiple lines if 'multi_line' parameter is set to true."""
        +"""Returns a list of matching file paths, contents and snippets"""
        +"""The search starting point is defined by the 'path' parameter."""
    },
) {
    /**
     * Holds the result of a token search operation.
     *
     * @property entries The list of [FileSystemEntry] objects matched by name, path or content.
     * @property tokens The tokens that were searched for.
     */
    @Serializable
    data class Result(
        val entries: List<FileSystemEntry>,
        val tokens: List<String>,
    ) {
        /**
         * Converts the collected entries into a XML string.
         */
        fun toXML(): String = xml {
            tag("token_matches") {
                entries.forEach { fileEntry ->
                    entry(fileEntry)
                }
            }
        }

        /**
         * Converts the collected entries into a Markdown string.
         */
        fun toMarkdown(): String = markdown {
            h2("Search Results")

            line {
                bold("Tokens request:").space().code(tokens.joinToString(separator = ", "))
            }

            newline()
            newline()

            // An empty result still shows the requested tokens above this message.
            if (entries.isEmpty()) {
                +"No matches found"
            } else {
                h3("Matches")
                bulleted {
                    entries.forEach { fileEntry ->
                        item {
                            entry(fileEntry)
                        }
                    }
                }
            }
        }

        fun toStringDefault(): String = toMarkdown()

        override fun toString(): String = toStringDefault()
    }

    /**
     * Defines the arguments required to run a token search.
     *
     * @property path The starting directory path for the search (absolute path recommended).
     * @property tokens A list of tokens where ALL must be present in the file content for a match.
     * @property limit The maximum number of results to return.
     * @property skip The number of matching results to skip before returning, for pagination.
     */
    @Serializable
    data class Args(
        @property:LLMDescription("A list of tokens where ALL must be present in the file content for a match.")
        val tokens: List<String>,
        @property:LLMDescription("The starting directory path for the search (absolute path recommended).")
        val path: String,
        @property:LLMDescription("Maximum number of results to return.")
        val limit: Int = 25,
        @property:LLMDescription("Number of matching results to skip before returning. Use this parameter for pagination to get the next page of results. Example: '25'")
        val skip: Int = 0,
        @SerialName("multi_line")
        @property:LLMDescription("A flag that determines if the search should be performed across multiple lines.")
        val multiLine: Boolean = false,
        @SerialName("max_snippet_size")
        @property:LLMDescription("Maximum number of characters in the snippet that will be returned.")
        val maxSnippetSize: Int = 500,
    )

    override suspend fun execute(args: Args): Result {
        /**
         * An empty token list is rejected here because buildQuery applies all() to the set, which
         * is true for an empty set, so every file would otherwise match by name.
         */
        validate(args.tokens.isNotEmpty()) { "No required tokens were provided" }

        /**
         * Each snippet shows this many lines before and after the match.
         */
        val linesAroundSnippet = 2

        val path = fs.fromAbsolutePathString(args.path)

        /**
         * The set removes duplicate tokens for name and path matching only; the content search
         * below still receives the original list.
         */
        val query = buildQuery(args.tokens.toSet())

        /**
         * Path and content matches are skipped and limited separately, so one call can return up
         * to twice `limit` entries. A file that matches both by path and by content appears twice.
         */
        val pathMatches: List<FileSystemEntry> = structure.search(path, query = query)
            .mapNotNull { match ->
                val entry = fs.metadata(match.path)
                    ?.let { metadata -> buildFileSystemEntry(fs, match.path, metadata) }

                // Structure matches without metadata are dropped before skip and limit, so `skip`
                // counts only entries that were actually built.
                entry
            }
            .drop(args.skip)
            .take(args.limit)
            .toList()

        val contentMatches: List<FileSystemEntry> = content.searchByTokens(
            args.tokens,
            true,
            path,
            TraversalFilter.any()
        )
            .mapNotNull { document ->
                val metadata = validateNotNull(fs.metadata(document.file)) {
                    "No metadata found for file: ${document.file}"
                }
                // The whole file is read once per matching document, and all excerpts are cut from
                // that text.
                val fileText = fs.readText(document.file)

                // Multi-line matches are dropped unless `multi_line` is set. Snippets of
                // `maxSnippetSize` characters or more are discarded, not truncated. With the
                // default of 500, a 500-character snippet is excluded. A file with no surviving
                // snippet is omitted, and skip and limit count only the files that remain.
                val markedMatches = document.matches
                    .filterNot { match -> match.isMultiline && !args.multiLine }
                    .map { match ->
                        excerpt(fileText, match, linesAroundSnippet, linesAroundSnippet)
                    }
                    .filter { snippet -> snippet.text.length < args.maxSnippetSize }
                    .takeIf { snippets -> snippets.isNotEmpty() }
                    ?.let { snippets -> FileSystemEntry.File.Content.Excerpt(snippets) } ?: return@mapNotNull null

                val entry = buildFileEntry(fs, document.file, markedMatches, metadata) ?: return@mapNotNull null

                entry
            }
            .drop(args.skip)
            .take(args.limit)
            .toList()

        /**
         * Path matches are always listed before content matches.
         */
        return Result(
            entries = pathMatches + contentMatches,
            tokens= args.tokens
        )
    }

    private fun buildQuery(tokens: Set<String>): (Path) -> Boolean = query@{ path ->
        val fileName = fs.name(path)
        val filePath = fs.toAbsolutePathString(path)

        // Case-insensitive. The tokens {"tool", "search"} match "TokensSearchTool.kt".
        if (tokens.all { token -> fileName.contains(token, ignoreCase = true) }) {
            return@query true
        }

        // The tokens may be spread across several path segments. "search" and "tokens" both match
        // ".../search/tokens/TokensSearchTool.kt" even though neither file name contains both.
        if (tokens.all { token -> filePath.contains(token, ignoreCase = true) }) {
            return@query true
        }

        false
    }

    // The JSON serializer is ignored, and the result is always sent as Markdown.
    override fun encodeResultToString(result: Result, serializer: JSONSerializer): String = result.toMarkdown()

    companion object {
        /**
         * The constant name for the tool.
         */
        const val TOOL_NAME = "search_by_tokens"
    }
}
