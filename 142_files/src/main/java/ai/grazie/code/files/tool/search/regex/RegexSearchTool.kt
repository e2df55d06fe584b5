/*
 * Searches file contents below a given path for a regular expression and returns the matching
 * files one page at a time. execute turns the path string into a Path through fs, compiles the
 * pattern (case-insensitive unless asked otherwise), and streams matches from a
 * RegexContentSearchProvider built over the scan provider. It then applies skip and limit to that
 * flow, passes it through searchMapNotNull and collects it into a Result. Result renders itself as
 * XML or Markdown, and the companion descriptor declares the tool's name and parameters.
 */
package ai.grazie.code.files.tool.search.regex

import ai.grazie.code.agents.core.tools.Tool
import ai.grazie.code.agents.core.tools.ToolDescriptor
import ai.grazie.code.agents.core.tools.ToolParameterDescriptor
import ai.grazie.code.agents.core.tools.ToolParameterType
import ai.grazie.code.agents.core.tools.ToolResult
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.filter.TraversalFilter
import ai.grazie.code.files.model.search.content.ContentSearchProvider
import ai.grazie.code.files.model.search.content.scan.RegexContentSearchProvider
import ai.grazie.code.prompt.markdown.markdown
import ai.grazie.code.prompt.xml.xml
import ai.grazie.code.files.tool.utils.FileSystemEntry
import ai.jetbrains.code.prompt.text.text
import kotlin.text.Regex
import kotlin.text.RegexOption
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

public class RegexSearchTool<Path : Any>(content: ContentSearchProvider.Scan<Path>, private val fs: FileSystemProvider.ReadOnly<Path>) :
    Tool<RegexSearchTool.Args, RegexSearchTool.Result>() {
    /**
     * Built once from the scan provider, so every call to execute reuses the same regex provider.
     */
    private val regexProvider = RegexContentSearchProvider(content)

    /**
     * With the defaults, a call reads the first 25 matches ignoring case; skip = 25 with limit =
     * 25 asks for the second page.
     */
    @Serializable
    public data class Args(
        val path: String,
        val regex: String,
        val limit: Int = 25,
        val skip: Int = 0,
        val case_sensitive: Boolean = false,
    ) : Tool.Args

    @Serializable
    public data class Result(val entries: List<FileSystemEntry.File>, val original: String) :
        ToolResult.JSONSerializable<Result>, ToolResult.ToXML, ToolResult.ToMarkdown {

        public override val serializer: KSerializer<Result> get() = Companion.serializer()

        /**
         * An empty entry list yields a plain sentence instead of XML, so callers never receive an
         * empty text_search_matches element.
         */
        public override fun toXML(): String = when {
            entries.isEmpty() -> "No matches found for the given query"

            else -> xml {
                // The raw query is sent as the original_query attribute; listOfNotNull keeps that
                // pair because it is never null.
                tag(
                    "text_search_matches",
                    linkedMapOf(*listOfNotNull("original_query" to original).toTypedArray()),
                ) {
                    xmlMatchesBlock(this@Result)
                }
            }
        }

        public override fun toMarkdown(): String = when {
            entries.isEmpty() -> "No matches found for the given query"

            else -> markdown {
                h2("Search Results")

                line(markdownQueryLine(this@Result))
                newline()

                h3("Matches")
                bulleted(markdownMatchesBullets(this@Result))
            }
        }

        /**
         * toString and toStringDefault both produce the Markdown rendering, so string conversion
         * of a Result matches toMarkdown.
         */
        override fun toStringDefault(): String = toMarkdown()

        override fun toString(): String = toStringDefault()
    }

    public override val argsSerializer: KSerializer<Args> = Args.serializer()

    public override val descriptor: ToolDescriptor = Companion.descriptor

    protected override suspend fun execute(args: Args): Result {
        // The path argument is resolved by fs.fromAbsoluteString before any search runs.
        val path = fs.fromAbsoluteString(args.path)
        val matches = search(
            path = path,
            pattern = args.regex,
            limit = args.limit,
            skip = args.skip,
            caseSensitive = args.case_sensitive,
        ).toList()

        // original holds the uncompiled pattern text, which both renderings show as the query.
        return Result(entries = matches, original = args.regex)
    }

    private suspend fun search(
        path: Path,
        pattern: String,
        limit: Int,
        skip: Int,
        caseSensitive: Boolean,
    ): Flow<FileSystemEntry.File> {
        // Build Regex with case-sensitivity
        val options = buildSet {
            // IGNORE_CASE is added only when case_sensitive is false, so the default search
            // ignores case.
            if (!caseSensitive) {
                add(RegexOption.IGNORE_CASE)
            }
        }
        // An invalid pattern makes the Regex constructor throw, and execute lets that exception
        // propagate before any file is scanned.
        val regex = Regex(pattern, options)

        // No filtering
        val filter = TraversalFilter.Any()

        // Stream and paginate
        val flow = regexProvider.search(pattern = regex, path = path, filter = filter)

        // drop and take act on the provider's matches before searchMapNotNull runs, so limit caps
        // those raw matches. For example, skip = 10 and limit = 5 pass on matches 11 through 15 of
        // the stream.
        return flow
            .drop(skip)
            .take(limit)
            .searchMapNotNull()
    }

    public companion object {
        /**
         * Only path and regex are required; limit, skip and case_sensitive may be left out, and
         * the defaults in Args then apply.
         */
        val descriptor: ToolDescriptor = ToolDescriptor(
            name = "search_contents_by_regex",
            description = text(searchDescription),
            requiredParameters = listOf(
                ToolParameterDescriptor(
                    name = "path",
                    description = text(pathDescription),
                    type = ToolParameterType.String,
                ),
                ToolParameterDescriptor(
                    name = "regex",
                    description = text(regexDescription),
                    type = ToolParameterType.String,
                ),
            ),
            optionalParameters = listOf(
                ToolParameterDescriptor(
                    name = "limit",
                    description = text(limitDescription),
                    type = ToolParameterType.Integer,
                ),
                ToolParameterDescriptor(
                    name = "skip",
                    description = text(skipDescription),
                    type = ToolParameterType.Integer,
                ),
                ToolParameterDescriptor(
                    name = "case_sensitive",
                    description = text(caseSensitiveDescription),
                    type = ToolParameterType.Boolean,
                ),
            ),
        )
    }
}
