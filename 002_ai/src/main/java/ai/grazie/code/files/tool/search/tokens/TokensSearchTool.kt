/*
 * Exposes a tool that finds files matching a list of tokens in two separate passes and returns
 * both result sets together. execute first runs a structure search whose query accepts a path when
 * every token appears, ignoring case, in its name or in its absolute path. It then runs a token
 * content search under the same starting path and keeps only files whose excerpts survive the
 * multi-line and snippet-size filters. Each pass applies skip and limit on its own, so one page
 * can hold up to twice limit entries.
 */
package ai.grazie.code.files.tool.search.tokens

import ai.grazie.code.files.model.search.content.TokensContentSearch
import ai.grazie.code.files.model.search.structure.StructureSearchProvider
import ai.grazie.code.files.tool.utils.buildFileEntry
import ai.grazie.code.files.tool.utils.excerpt
import ai.grazie.code.files.tool.utils.entry
import ai.grazie.code.agents.core.tools.Tool
import ai.grazie.code.agents.core.tools.validate
import ai.grazie.code.agents.core.tools.validateNotNull
import ai.grazie.code.agents.core.tools.annotations.LLMDescription
import ai.koog.agents.ext.tool.file.model.FileSystemEntry
import ai.koog.agents.ext.tool.file.model.buildFileSystemEntry
import ai.grazie.code.prompt.markdown.markdown
import ai.jetbrains.code.prompt.text.text
import ai.grazie.code.prompt.xml.xml
import ai.koog.rag.base.files.FileSystemProvider
import ai.koog.rag.base.files.filter.TraversalFilter
import ai.koog.rag.base.files.readText

import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * All three providers share one Path type; fs converts between paths and strings and supplies
 * metadata and text for both passes.
 */
internal class TokensSearchTool<Path>(
    val content: TokensContentSearch<Path>,
    private val structure: StructureSearchProvider<Path>,
    private val fs: FileSystemProvider.ReadOnly<Path>,
) : Tool<TokensSearchTool.Args, TokensSearchTool.Result>() {
    companion object {
        const val TOOL_NAME: String = "search_by_tokens"
    }

    override val argsSerializer: KSerializer<TokensSearchTool.Args> = Args.serializer()
    override val resultSerializer: KSerializer<TokensSearchTool.Result> = Result.serializer()

    override val name: String = TOOL_NAME
    override val description: String = text {
+"Searches file content for the presence of specified text tokens."
+"Finds files containing ALL 'tokens' within single line by default or mutiple lines if 'multi_line' parameter is set to true."
+"Returns a list of matching file paths, contents and snippets"
+"The search starting point is defined by the 'path' parameter."
    }

    @Serializable
    data class Result(
        val entries: List<FileSystemEntry>,
        val tokens: List<String>,
    ) {
        override fun toString(): String = toStringDefault()
        fun toStringDefault(): String = toMarkdown()

        /**
         * Renders a heading, the tokens joined with ", ", and then either a bulleted list of
         * entries or the text "No matches found" when the list is empty.
         */
        fun toMarkdown(): String = markdown {
            h2("Search Results")

            line {
                bold("Tokens request:").space().code(tokens.joinToString(", "))
            }
            newline()
            newline()

            if (entries.isEmpty()) {
                + "No matches found"
            } else {
                h3("Matches")
                bulleted {
                    entries.forEach { file ->
                        item { entry(file) }
                    }
                }
            }
        }

        /**
         * Unlike the markdown form, this leaves out the tokens and gives no empty-result message,
         * so no matches yields just an empty token_matches tag.
         */
        fun toXML(): String = xml {
            tag("token_matches") {
                entries.forEach { file ->
                    entry(file)
                }
            }
        }
    }

    /**
     * skip and limit page each pass separately; with the defaults, up to 25 structure matches and
     * 25 content matches come back.
     */
    @Serializable
    data class Args(
        @LLMDescription(description = "A list of tokens where ALL must be present in the file content for a match.")
        val tokens: List<String>,
        @LLMDescription(description = "The starting directory path for the search (absolute path recommended).")
        val path: String,
        @LLMDescription(description = "Maximum number of results to return.")
        val limit: Int = 25,
        @LLMDescription(description = "Number of matching results to skip before returning. Use this parameter for pagination to get the next page of results. Example: '25'")
        val skip: Int = 0,
        @LLMDescription(description = "A flag that determines if the search should be performed across multiple lines.")
        @SerialName("multi_line")
        val multiLine: Boolean = false,
        @LLMDescription(description = "Maximum number of characters in the snippet that will be returned.")
        @SerialName("max_snippet_size")
        val maxSnippetSize: Int = 500,
    )

    override suspend fun execute(args: Args): Result {
        /**
         * An empty list would make tokens.all true in buildQuery, so every path under the start
         * would match.
         */
        validate(args.tokens.isNotEmpty()) { "No required tokens were provided" }

        val linesAroundSnippet = 2

        val path = fs.fromAbsolutePathString(args.path)

        /**
         * Paths whose metadata is null are dropped before skip and take, so they never use up a
         * result slot.
         */
        val structureFilteredEntries = structure
            .search(path, query = buildQuery(args.tokens.toSet()))
            .mapNotNull { match ->
                val metadata = fs.metadata(match.path)
                    ?: return@mapNotNull null

                buildFileSystemEntry(fs, match.path, metadata)
            }
            .drop(args.skip)
            .take(args.limit)
            .toList()

        val search = content
            .searchByTokens(args.tokens, true, path, filter = TraversalFilter.any())

        val contentFilteredEntries = search
            .mapNotNull { result ->
                val metadata = validateNotNull(fs.metadata(result.file)) { "Cannot read metadata of ${result.file}" }

                val content = fs.readText(result.file)

                // Multi-line matches are kept only when multiLine is set. Each kept match is
                // excerpted with two lines before and after it, and excerpts must be strictly
                // shorter than maxSnippetSize, so at 500 a 500-character excerpt is dropped. A
                // file with no excerpts left is removed before paging.
                val snippets = result.matches
                    .filter { !(it.isMultiline && !args.multiLine) }
                    .map { excerpt(content, it, linesAroundSnippet, linesAroundSnippet) }
                    .filter { it.text.length < args.maxSnippetSize }
                    .takeIf { it.isNotEmpty() }
                    ?: return@mapNotNull null

                buildFileEntry(fs, result.file, FileSystemEntry.File.Content.Excerpt(snippets), metadata)
            }
            .drop(args.skip)
            .take(args.limit)
            .toList()

        /**
         * Structure matches come first, and a file found by both passes appears twice.
         */
        return Result(structureFilteredEntries + contentFilteredEntries, tokens = args.tokens)
    }

    override fun encodeResultToString(result: Result): String = result.toMarkdown()

    /**
     * Every token must appear in a single string. For example, tokens {"search", "tool"} match the
     * name "SearchTool.kt", while {"files", "tokens"} fail on that name but match through a path
     * containing both.
     */
    private fun buildQuery(tokens: Set<String>): (Path) -> Boolean = { path: Path ->
        val name = fs.name(path)
        val absolutePathString = fs.toAbsolutePathString(path)
        tokens.all { name.contains(it, ignoreCase = true) } ||
                tokens.all { absolutePathString.contains(it, ignoreCase = true) }
    }
}
