/*
 * Exposes a regular-expression search over file contents as an agent tool. execute parses the path
 * string through the read-only file system, compiles the pattern with optional case folding, and
 * collects the scan results into a Result, capped by limit. Each found file's matches are paired
 * with an excerpt cut from that file's text. Result serializes as JSON and renders as XML or
 * Markdown, and Markdown is also its default string form.
 */
package ai.grazie.code.files.tool.search.regex

import ai.grazie.code.agents.core.tools.Tool
import ai.grazie.code.agents.core.tools.ToolDescriptor
import ai.grazie.code.agents.core.tools.ToolParameterDescriptor
import ai.grazie.code.agents.core.tools.ToolParameterType
import ai.grazie.code.agents.core.tools.ToolResult
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.filter.TraversalFilter
import ai.grazie.code.files.model.search.content.ContentSearchProvider
import ai.grazie.code.files.model.search.content.scan.RegexContentSearchProvider
import ai.grazie.code.files.model.text
import ai.grazie.code.files.tool.utils.excerpt
import ai.grazie.code.prompt.markdown.markdown
import ai.grazie.code.prompt.xml.XmlContentBuilder
import ai.grazie.code.prompt.xml.xml
import ai.jetbrains.code.prompt.text.text
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

public class RegexSearchTool<Path : Any>(
    content: ContentSearchProvider.Scan<Path>,
    internal val fs: FileSystemProvider.ReadOnly<Path>
) : Tool<RegexSearchTool.Args, RegexSearchTool.Result>() {
    /**
     * Every search in this tool goes through this wrapper around the scan provider passed to the
     * constructor.
     */
    private val regex = RegexContentSearchProvider(content)

    @Serializable
    public data class Args(
        public val path: String,
        public val regex: String,
        public val limit: Int = 100,
        public val case_sensitive: Boolean = false
    ) : Tool.Args

    @Serializable
    public data class Result(
        val entries: List<File>,
        val original: String,
        val optimized: String? = null,
    ) : ToolResult.JSONSerializable<Result>, ToolResult.ToXML, ToolResult.ToMarkdown {
        override val serializer: KSerializer<Result> get() = Companion.serializer()

        /**
         * Writes one file tag with a path attribute, holding one match tag per match in the order
         * the list gives them.
         */
        internal fun XmlContentBuilder.render(entry: File) {
            tag("file", linkedMapOf("path" to entry.path)) {
                entry.matches.forEach { match ->
                    tag("match", linkedMapOf()) {
                        +match.excerpt
                    }
                }
            }
        }

        override fun toXML(): String {
            // An empty result yields a plain sentence instead of markup; its wording depends on
            // whether an optimized query is present.
            if (entries.isEmpty()) {
                return "No matches found for the given " +
                    (if (optimized != null) "regex pattern or its variations" else "query")
            }
            return xml {
                // listOfNotNull drops the optimized pair when it is null, so the tag carries
                // original_query alone or both attributes in that order.
                val attributes = listOfNotNull(
                    "original_query" to original,
                    if (optimized != null) "optimized_query" to optimized else null
                )
                tag("text_search_matches", linkedMapOf(*attributes.toTypedArray())) {
                    entries.forEach { render(it) }
                }
            }
        }

        override fun toMarkdown(): String {
            if (entries.isEmpty()) {
                return "No matches found for the given " +
                    (if (optimized != null) "regex pattern or its variations" else "query")
            }
            return markdown {
                h2("Search Results")
                line { +"Query: $original" }
                if (optimized != null) {
                    line { +"Optimized query: $optimized" }
                }
                for (entry in entries.sortedBy { it.path }) {
                    h3("File: ${entry.path}")
                    for (match in entry.matches.sortedBy { it.range.start.line }) {
                        line { +"Lines ${match.range.start.line}-${match.range.end.line}:" }
                        codeblock(match.excerpt)
                    }
                }
            }
        }

        override fun toStringDefault(): String = toMarkdown()

        @Serializable
        public data class File(
            public val path: String,
            public val matches: List<Match>
        ) {
            @Serializable
            public data class Match(
                public val range: DocumentProvider.DocumentRange,
                public val excerpt: String
            )
        }
    }

    public override val argsSerializer: KSerializer<Args> = Args.serializer()

    public override suspend fun execute(args: Args): Result {
        val path = fs.fromAbsoluteString(args.path)
        // toList gathers the whole flow, so execute suspends until the scan ends or the file limit
        // is reached.
        val matches = search(
            path = path,
            pattern = args.regex,
            limit = args.limit,
            caseSensitive = args.case_sensitive
        ).toList()
        return Result(entries = matches, original = args.regex)
    }

    private suspend fun search(
        path: Path,
        pattern: String,
        limit: Int,
        caseSensitive: Boolean
    ): Flow<Result.File> {
        // IGNORE_CASE is added only when case_sensitive is false; a malformed pattern makes the
        // Regex constructor throw before any file is scanned.
        return regex.search(
            pattern = Regex(pattern, if (!caseSensitive) setOf(RegexOption.IGNORE_CASE) else emptySet()),
            path = path,
            filter = TraversalFilter.Any(),
        ).take(limit).map { found ->
            // Each excerpt is the matched lines with one line around them, cut from the file's text.
            val content = fs.text(found.file)
            Result.File(
                path = fs.toAbsolutePathString(found.file),
                matches = found.matches.map { Result.File.Match(it, content.excerpt(it)) }
            )
        }
    }

    /**
     * Each instance shares the single descriptor held in the companion object.
     */
    public override val descriptor: ToolDescriptor = Companion.descriptor

    public companion object {
        /**
         * Parameter names and defaults here mirror the Args fields, so limit 100 and
         * case_sensitive false must stay in step with the data class.
         */
        public val descriptor: ToolDescriptor = ToolDescriptor(
            name = "search_contents_by_regex",
            description = text { +"Searches the contents of files under the given path for matches of a regular expression." },
            requiredParameters = listOf(
                ToolParameterDescriptor<String>("path", text { +"Absolute path to the file or directory to search in." }, ToolParameterType.String),
                ToolParameterDescriptor("regex", text { +"Regular expression to search for." }, ToolParameterType.String),
            ),
            optionalParameters = listOf(
                ToolParameterDescriptor("limit", text { +"Maximum number of files with matches to return." }, ToolParameterType.Integer, 100),
                ToolParameterDescriptor("case_sensitive", text { +"Whether the search is case-sensitive." }, ToolParameterType.Boolean, false),
            )
        )
    }
}
