/*
 * Searches a directory tree for files that match a list of tokens, either in their path or in
 * their contents, and returns the hits for a tool-calling agent. execute builds one filter that
 * checks the tokens against each file's absolute path or its name. It runs that filter through the
 * structure provider, then runs a token scan through the content provider. Each result stream
 * becomes FileSystemEntry values and is cut to the limit separately. The nested Result class
 * renders the merged list as JSON, XML or Markdown.
 */
package ai.grazie.code.files.tool.search.tokens

import ai.grazie.code.agents.core.tools.Tool
import ai.grazie.code.agents.core.tools.ToolDescriptor
import ai.grazie.code.agents.core.tools.ToolParameterDescriptor
import ai.grazie.code.agents.core.tools.ToolParameterType
import ai.grazie.code.agents.core.tools.ToolResult
import ai.grazie.code.agents.core.tools.validate
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.filter.TraversalFilter
import ai.grazie.code.files.model.filter.absolute
import ai.grazie.code.files.model.filter.name
import ai.grazie.code.files.model.filter.or
import ai.grazie.code.files.model.filter.tokens
import ai.grazie.code.files.model.search.content.ContentSearchProvider
import ai.grazie.code.files.model.search.content.scan.TokensContentSearchProvider
import ai.grazie.code.files.model.search.structure.StructureSearchProvider
import ai.grazie.code.files.tool.utils.FileSystemEntry
import ai.grazie.code.files.tool.utils.entry
import ai.grazie.code.prompt.markdown.markdown
import ai.grazie.code.prompt.xml.xml
import ai.jetbrains.code.prompt.text.text
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

class TokensSearchTool<Path>(
    content: ContentSearchProvider.Scan<Path>,
    private val structure: StructureSearchProvider.Filter<Path>,
    internal val fs: FileSystemProvider.ReadOnly<Path>,
) : Tool<TokensSearchTool.Args, TokensSearchTool.Result>() {

    /**
     * This property shadows the constructor parameter of the same name, so execute only ever uses
     * this token-aware wrapper and never the raw scan provider.
     */
    private val content = TokensContentSearchProvider(content, true)

    override val argsSerializer: KSerializer<Args> = Args.serializer()

    /**
     * limit caps each kind of result separately, so with the default of 100 a call can return up
     * to 200 entries: 100 path matches plus 100 content matches.
     */
    @Serializable
    data class Args(
        val tokens: List<String>,
        val path: String,
        val limit: Int = 100,
        val max_snippet_size: Int = 1_000,
    ) : ai.grazie.code.agents.core.tools.Tool.Args

    @Serializable
    data class Result(
        val entries: List<FileSystemEntry>,
        val tokens: List<String>,
    ) : ToolResult.JSONSerializable<Result>, ToolResult.ToXML, ToolResult.ToMarkdown {
        override val serializer: KSerializer<Result> get() = serializer()

        override fun toXML(): String = xml {
            // The tag holds the tokens joined by ", ", followed by each entry's own toString, so
            // the XML output depends on FileSystemEntry's string form.
            tag("token_matches") {
                +tokens.joinToString(", ")
                entries.forEach { +it.toString() }
            }
        }

        override fun toMarkdown(): String = markdown {
            h2("Search Results")

            line { +"Tokens: ${tokens.joinToString(", ")}" }

            // An empty result still prints the heading and the token line before the "No matches
            // found" text.
            if (entries.isEmpty()) {
                +"No matches found"
            } else {
                h3("Matches")

                entries.forEach { entry(it) }
            }
        }

        /**
         * Markdown is the default text form of a result.
         */
        override fun toStringDefault(): String {
            return toMarkdown()
        }
    }

    override val descriptor: ToolDescriptor = Companion.descriptor

    override suspend fun execute(args: Args): Result {
        // An empty token list is rejected here, before any path conversion or filesystem traversal
        // starts.
        validate(args.tokens.isNotEmpty()) { "Tokens list must not be empty" }

        val path = fs.fromAbsoluteString(args.path)

        // Match the tokens against either the absolute path or the file name
        val filter = absolute<Path>(tokens(args.tokens.toSet())) or
            name(tokens(args.tokens.toSet()))

        // Paths for which FileSystemEntry.of returns null are dropped before take runs, so the
        // limit counts only entries that could be built.
        val structureEntries = structure.search(filter, path, TraversalFilter.Any())
            .mapNotNull { FileSystemEntry.of(it.path, fs) }
            .take(args.limit).toList()

        val contentEntries = content.search(
            query = args.tokens,
            path,
            TraversalFilter.Any(),
        )
            .mapNotNull { FileSystemEntry.of(it, fs, args.max_snippet_size) }
            .take(args.limit).toList()

        // Path hits come first, then content hits. The two lists are not deduplicated, so a file
        // that matches by name and by content appears twice.
        return Result(
            entries = structureEntries + contentEntries,
            tokens = args.tokens,
        )
    }

    public companion object {
        /**
         * The defaults declared here for limit and max_snippet_size repeat the defaults in Args,
         * so a change to one must be made in both places.
         */
        val descriptor: ToolDescriptor = ToolDescriptor(
            name = "search_by_tokens",
            description = text { +"Searches for files whose path or contents match the given tokens." },
            requiredParameters = listOf(
                ToolParameterDescriptor(
                    name = "tokens",
                    description = text { +"Tokens to search for." },
                    type = ToolParameterType.List(ToolParameterType.String),
                ),
                ToolParameterDescriptor(
                    name = "path",
                    description = text { +"Absolute path to search in." },
                    type = ToolParameterType.String,
                ),
            ),
            optionalParameters = listOf(
                ToolParameterDescriptor(
                    name = "limit",
                    description = text { +"Maximum number of results of each kind." },
                    type = ToolParameterType.Integer,
                    default = 100,
                ),
                ToolParameterDescriptor(
                    name = "max_snippet_size",
                    description = text { +"Maximum size of a content snippet." },
                    type = ToolParameterType.Integer,
                    default = 1_000,
                ),
            ),
        )
    }
}
