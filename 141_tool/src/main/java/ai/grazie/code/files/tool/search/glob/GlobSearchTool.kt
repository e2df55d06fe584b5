/*
 * Searches a directory tree for files and folders whose name or absolute path matches a glob, and
 * returns them as a result that can be rendered as JSON, XML or Markdown. execute compiles the
 * glob and resolves the base directory through the read-only file system. It then streams matching
 * paths from the structure search provider, turns each into an entry, and stops once the limit is
 * reached. Each conversion reads metadata, and a matched folder also gets a recursive file count.
 * Result keeps entries in search order and sorts them only while rendering.
 */
package ai.grazie.code.files.tool.search.glob

import ai.grazie.code.agents.core.tools.Tool
import ai.grazie.code.agents.core.tools.ToolDescriptor
import ai.grazie.code.agents.core.tools.ToolParameterDescriptor
import ai.grazie.code.agents.core.tools.ToolParameterType
import ai.grazie.code.agents.core.tools.ToolResult
import ai.grazie.code.agents.core.tools.validateNotNull
import ai.grazie.code.files.model.FileMetadata
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.countRecursivelyFiles
import ai.grazie.code.files.model.filter.GlobPattern
import ai.grazie.code.files.model.filter.TraversalFilter
import ai.grazie.code.files.model.filter.absolute
import ai.grazie.code.files.model.filter.glob
import ai.grazie.code.files.model.filter.name
import ai.grazie.code.files.model.filter.or
import ai.grazie.code.files.model.search.structure.StructureSearchProvider
import ai.grazie.code.files.tool.utils.FileSystemEntry
import ai.grazie.code.files.tool.utils.entry
import ai.grazie.code.prompt.markdown.markdown
import ai.grazie.code.prompt.xml.xml
import ai.jetbrains.code.prompt.text.text
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

/**
 * Tool that searches the file system for files and folders matching a glob pattern.
 *
 * This tool allows searching by name or absolute path pattern, with configurable
 * result limits and case sensitivity options.
 *
 * @param search The structure search provider used to traverse the file system
 * @param fs The read-only file system provider
 */
public class GlobSearchTool<Path>(
    private val search: StructureSearchProvider.Filter<Path>,
    private val fs: FileSystemProvider.ReadOnly<Path>,
) : Tool<GlobSearchTool.Args, GlobSearchTool.Result>() {
    /**
     * Arguments for the glob search tool.
     *
     * @param glob The glob pattern to match file names and paths against
     * @param path The base directory path to start searching from
     * @param limit The maximum number of results to return (default: 100)
     * @param case_sensitive Whether the glob pattern should match case-sensitively (default: false)
     */
    @Serializable
    public data class Args(
        val glob: String,
        val path: String,
        val limit: Int = 100,
        val case_sensitive: Boolean = false,
    ) : Tool.Args

    /**
     * Result of a glob search operation.
     *
     * @param entries The list of matching file system entries
     * @param glob The glob pattern that was used for the search
     */
    @Serializable
    public data class Result(
        val entries: List<FileSystemEntry>,
        val glob: String,
    ) : ToolResult.JSONSerializable<Result>, ToolResult.ToXML, ToolResult.ToMarkdown {
        /**
         * Supplies the serializer generated for Result by kotlinx.serialization, which the
         * JSON-serializable result contract uses.
         */
        override val serializer: KSerializer<Result> get() = serializer()

        /**
         * Emits one glob_matches element carrying the glob attribute, a count child, and one empty
         * match element per entry. Each match element has a path attribute and a type attribute
         * taken from the entry's class simple name, such as File or Folder.
         */
        public override fun toXML(): String {
            return xml {
                tag(
                    "glob_matches",
                    linkedMapOf(*listOfNotNull("glob" to glob).toTypedArray()),
                ) {
                    tag("count", linkedMapOf()) { +entries.size.toString() }
                    entries
                        .sortedBy {
                            // The sort key is the last path segment for files but the whole path
                            // for folders. For example, a file "/a/z.txt" sorts under "z.txt"
                            // while a folder "/a/b" sorts under "/a/b". sortedBy is stable, so
                            // equal keys keep search order.
                            when (it) {
                                is FileSystemEntry.File -> it.path.substringAfterLast('/')
                                is FileSystemEntry.Folder -> it.path
                            }
                        }.forEach { entry ->
                            tag(
                                "match",
                                linkedMapOf("path" to entry.path, "type" to entry::class.simpleName.orEmpty()),
                            ) {}
                        }
                }
            }
        }

        /**
         * Builds a heading and a pattern line whose count picks the singular only for exactly one
         * entry. For example, 1 gives "1 match", while 0 or 2 give "matches".
         */
        public override fun toMarkdown(): String {
            return markdown {
                h2("Search Results")

                line {
                    text { bold("Pattern: ") }
                    +glob
                    +" ("
                    +entries.size.toString()
                    +if (entries.size == 1) " match" else " matches"
                    +")"
                }

                // With no entries only the message is written, and the Matches heading is omitted.
                if (entries.isEmpty()) {
                    +"No matches found"
                } else {
                    h3("Matches")
                    // Uses the same sort key as toXML, then renders each entry through the shared
                    // entry helper.
                    entries
                        .sortedBy {
                            when (it) {
                                is FileSystemEntry.File -> it.path.substringAfterLast('/')
                                is FileSystemEntry.Folder -> it.path
                            }
                        }.forEach { fileEntry -> entry(fileEntry) }
                }
            }
        }

        /**
         * The default string form of a result is its Markdown rendering.
         */
        override fun toStringDefault(): String = toMarkdown()
    }

    override val argsSerializer: KSerializer<Args> = Args.serializer()

    override val descriptor: ToolDescriptor = Companion.descriptor

    /**
     * A limit of zero or less makes Flow.take throw IllegalArgumentException, because
     * kotlinx.coroutines requires a positive count.
     */
    override suspend fun execute(args: Args): Result {
        val matcher = GlobPattern.compile(args.glob, args.case_sensitive)
        // The base directory comes from the path string as given, which the descriptor documents
        // as absolute.
        val base = fs.fromAbsoluteString(args.path)
        // Match either the entry name or its absolute path
        val filter = or<Path>(name(matcher.glob()), absolute(matcher.glob()))
        // The flow is lazy and take comes after both maps. As a result, only the first limit
        // matches pay for metadata and counting, and reaching the limit cancels the upstream
        // search.
        val flow = search
            .search(filter, base, TraversalFilter.Any())
            .map { it.path }
            .map { it.toEntry() }
            .take(args.limit)
        // Collecting the flow runs the search. The result stores the raw glob string rather than
        // the compiled matcher.
        return Result(flow.toList(), args.glob)
    }

    /**
     * Reads metadata once and passes a null result to validateNotNull with a message naming the
     * path. The absolute path string is derived again in each branch.
     */
    private suspend fun Path.toEntry(): FileSystemEntry {
        val metadata = fs.metadata(this).validateNotNull { "No metadata found for $this" }

        // The when has no else branch, so these two branches cover every FileType value.
        return when (metadata.type) {
            // countRecursivelyFiles walks the folder's subtree. Each matched folder therefore adds
            // a traversal of its own contents to the search cost.
            FileMetadata.FileType.Directory -> {
                FileSystemEntry.Folder(
                    path = fs.toAbsolutePathString(this),
                    hidden = metadata.hidden,
                    total = fs.countRecursivelyFiles(this),
                )
            }
            // A file entry keeps the full metadata and adds its size from a separate fs.size call.
            FileMetadata.FileType.File -> {
                FileSystemEntry.File(
                    path = fs.toAbsolutePathString(this),
                    metadata = metadata,
                    size = fs.size(this),
                )
            }
        }
    }

    /**
     * The descriptor is shared by all instances. Its parameter names match the Args property
     * names, so tool arguments deserialize into Args, and its defaults of 100 and false mirror the
     * Args defaults.
     */
    public companion object {
        public val descriptor: ToolDescriptor =
            ToolDescriptor(
                name = "search_paths_by_glob",
                description = text { +"Searches for files and folders whose name or absolute path matches a glob pattern." },
                requiredParameters =
                    listOf(
                        ToolParameterDescriptor(
                            name = "glob",
                            description = text { +"Glob pattern to match against names and absolute paths." },
                            type = ToolParameterType.String,
                        ),
                        ToolParameterDescriptor(
                            name = "path",
                            description = text { +"Absolute path of the directory to start searching from." },
                            type = ToolParameterType.String,
                        ),
                    ),
                optionalParameters =
                    listOf(
                        ToolParameterDescriptor(
                            name = "limit",
                            description = text { +"Maximum number of results to return." },
                            type = ToolParameterType.Integer,
                            default = 100,
                        ),
                        ToolParameterDescriptor(
                            name = "case_sensitive",
                            description = text { +"Whether the glob pattern matches case-sensitively." },
                            type = ToolParameterType.Boolean,
                            default = false,
                        ),
                    ),
            )
    }
}
