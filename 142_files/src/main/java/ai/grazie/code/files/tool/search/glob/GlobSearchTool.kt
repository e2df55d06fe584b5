/*
 * Provides an agent tool that finds files and folders whose file name or full absolute path
 * matches a glob, searching from an absolute start path. execute compiles the glob and asks the
 * structure search provider for matches. It turns each matched path into a file or folder entry
 * using the read-only file system, then applies skip and limit before collecting. The result holds
 * the entries and the original glob and renders as XML or Markdown; its plain string form is the
 * Markdown. The companion descriptor gives the tool's name and parameters, with glob and path
 * required.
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
import ai.grazie.code.files.model.filter.GlobPattern
import ai.grazie.code.files.model.filter.TraversalFilter
import ai.grazie.code.files.model.filter.absolute
import ai.grazie.code.files.model.filter.glob
import ai.grazie.code.files.model.filter.name
import ai.grazie.code.files.model.filter.or
import ai.grazie.code.files.model.search.structure.StructureSearchProvider
import ai.grazie.code.prompt.markdown.markdown
import ai.grazie.code.prompt.xml.xml
import ai.grazie.code.files.tool.utils.FileSystemEntry
import ai.grazie.code.files.tool.utils.entry
import ai.jetbrains.code.prompt.text.text
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

class GlobSearchTool<Path>(
    private val search: StructureSearchProvider.Filter<Path>,
    private val fs: FileSystemProvider.ReadOnly<Path>,
) : Tool<GlobSearchTool.Args, GlobSearchTool.Result>() {
    override val argsSerializer = Args.serializer()

    override val descriptor = Companion.descriptor

    override suspend fun execute(args: Args): Result {
        // case_sensitive defaults to false in Args, so matching ignores case unless the caller
        // asks for it.
        val glob = GlobPattern.compile(args.glob, args.case_sensitive)
        val path = fs.fromAbsoluteString(args.path)

        // match either the file name or the full absolute path
        val filter = name(glob(glob)) or absolute(glob(glob))
        val traversal = TraversalFilter.Any()

        // Skip and limit run after the mapping to entries, so metadata is also fetched for skipped
        // matches; take ends the flow once limit entries have been produced. For example, skip 25
        // with limit 25 returns matches 26 through 50 in the order the provider emits them. Paging
        // across calls is only consistent if that order is stable.
        val results = search.search(filter, path, traversal)
            .map { it.path }
            .map { it.toEntry() }
            .drop(args.skip)
            .take(args.limit)
            .toList()

        return Result(results, args.glob)
    }

    /**
     * Fails through validateNotNull, with a message naming the path, when the file system returns
     * no metadata for a match. Directories become folders carrying only their hidden flag, while
     * files also carry the full metadata and their size.
     */
    private suspend fun Path.toEntry() = validateNotNull(fs.metadata(this)) { "No metadata found for $this" }.let { meta ->
        when (meta.type) {
            FileMetadata.FileType.Directory -> FileSystemEntry.Folder(
                path = fs.toAbsolutePathString(this),
                hidden = meta.hidden,
            )

            FileMetadata.FileType.File -> FileSystemEntry.File(
                path = fs.toAbsolutePathString(this),
                metadata = meta,
                size = fs.size(this),
            )
        }
    }

    /**
     * The property names match the descriptor's parameter names, including snake_case
     * case_sensitive, so serialized tool arguments map onto them directly.
     */
    @Serializable
    data class Args(
        val glob: String,
        val path: String,
        val limit: Int = 25,
        val skip: Int = 0,
        val case_sensitive: Boolean = false,
    ) : Tool.Args

    @Serializable
    data class Result(
        val entries: List<FileSystemEntry>,
        val glob: String,
    ) : ToolResult.JSONSerializable<Result>, ToolResult.ToXML, ToolResult.ToMarkdown {
        override val serializer: KSerializer<Result>
            get() = Result.serializer()

        override fun toXML() = xml {
            tag("glob_matches", "glob" to glob) {
                toXmlBody(this@Result)
            }
        }

        override fun toMarkdown() = markdown {
            h2("Search Results")
            // The count covers only the returned page after skip and limit, not every match in the
            // tree.
            line { +"Found ${entries.size} matches for glob: $glob" }

            if (entries.isEmpty()) {
                +"No matches found"
            } else {
                h3("Matches")
                // Sorting by path happens only for this Markdown view; the entries list itself
                // keeps the search order.
                for (file in entries.sortedBy { it.path }) {
                    entry(file)
                }
            }
        }

        override fun toStringDefault() = toMarkdown()

        override fun toString() = toStringDefault()
    }

    companion object {
        /**
         * limit, skip and case_sensitive are optional here because Args gives them defaults of 25,
         * 0 and false.
         */
        val descriptor = ToolDescriptor(
            name = "search_paths_by_glob",
            description = text { toolDescription() },
            requiredParameters = listOf(
                ToolParameterDescriptor(
                    name = "glob",
                    description = text { globDescription() },
                    type = ToolParameterType.String,
                ),
                ToolParameterDescriptor(
                    name = "path",
                    description = text { pathDescription() },
                    type = ToolParameterType.String,
                ),
            ),
            optionalParameters = listOf(
                ToolParameterDescriptor(
                    name = "limit",
                    description = text { limitDescription() },
                    type = ToolParameterType.Integer,
                ),
                ToolParameterDescriptor(
                    name = "skip",
                    description = text { skipDescription() },
                    type = ToolParameterType.Integer,
                ),
                ToolParameterDescriptor(
                    name = "case_sensitive",
                    description = text { caseSensitiveDescription() },
                    type = ToolParameterType.Boolean,
                ),
            ),
        )
    }
}
