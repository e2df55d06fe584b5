/*
 * Exposes a find agent as a tool named "find_in_codebase" that takes a query string and a path
 * string. Execute turns the path string into a Path through the serialization, runs the agent with
 * the query, and fails when the agent returns null. The agent's Result holds a summary and a list
 * of matched entries with reasons, and can be rendered as JSON, XML or Markdown.
 */
package ai.grazie.code.agents.micro.query.find

import ai.grazie.code.agents.core.tools.Tool
import ai.grazie.code.agents.core.tools.ToolDescriptor
import ai.grazie.code.agents.core.tools.ToolParameterDescriptor
import ai.grazie.code.agents.core.tools.ToolParameterType
import ai.grazie.code.agents.core.tools.ToolResult
import ai.grazie.code.agents.core.tools.fail
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.prompt.markdown.markdown
import ai.grazie.code.prompt.xml.xml
import ai.grazie.code.files.tool.utils.FileSystemEntry
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

/**
 * Tool - Find Micro Agent - Find files and directories in codebase
 */
class FindMicroAgentTool<Path : Any>(
    val agent: FindMicroAgent<Path>,
    val serialization: FileSystemProvider.Serialization<Path>,
) : Tool<FindMicroAgentTool.Args, FindMicroAgentTool.Result>() {

    /**
     * The field names match the descriptor's required parameter names "query" and "path".
     */
    @Serializable
    public data class Args(val query: String, val path: String) : Tool.Args

    @Serializable
    public data class Result(val summary: String, val matches: List<Match>) :
        ToolResult.JSONSerializable<Result>,
        ToolResult.ToXML,
        ToolResult.ToMarkdown {

        override val serializer: KSerializer<Result>
            get() = Result.serializer()

        /**
         * Each match becomes a match tag holding only the entry path and the reason; unlike the
         * Markdown form, the entry's class name is left out.
         */
        override fun toXML(): String = xml {
            tag("result") {
                tag("summary") { +summary }
                tag("matches") {
                    matches.forEach {
                        tag("match") {
                            tag("entry") { +it.entry.path }
                            tag("reason") { +it.reason }
                        }
                    }
                }
            }
        }

        override fun toMarkdown(): String = markdown {
            h2("Summary")
            +summary

            newline()

            // With no matches, the output has only the Summary heading and the summary text, with
            // no empty list.
            if (matches.isNotEmpty()) {
                bulleted {
                    // Each bullet reads as the entry's runtime class simple name, then the path in
                    // backticks, then the reason, joined by colons.
                    matches.forEach { item("${it.entry::class.simpleName}: `${it.entry.path}`: ${it.reason}") }
                }
            }
        }

        override fun toString(): String = toStringDefault()

        @Serializable
        public data class Match(val entry: FileSystemEntry, val reason: String)
    }

    override val argsSerializer: KSerializer<Args> = Args.serializer()

    companion object {
        val descriptor: ToolDescriptor = ToolDescriptor(
            name = "find_in_codebase",
            description = markdown {
                +"Search entries in the codebase using the provided query"
                +"Return a summary of found entries and the entries themselves"
            },

            requiredParameters = listOf(
                ToolParameterDescriptor(
                    name = "query",
                    description = markdown { +"What to search in the codebase" },
                    type = ToolParameterType.String
                ),
                ToolParameterDescriptor(
                    name = "path",
                    description = markdown { +"Path to search inside" },
                    type = ToolParameterType.String
                ),
            )
        )
    }

    /**
     * The instance descriptor reuses the companion's, so callers can read it without building a
     * tool.
     */
    override val descriptor: ToolDescriptor = Companion.descriptor

    /**
     * The path string is read as an absolute path, and a null agent result becomes a fail call
     * rather than an empty Result.
     */
    override suspend fun execute(args: Args): Result =
        agent.execute(args.query, serialization.fromAbsoluteString(args.path))
            ?: fail("Failed to execute Find Micro Agent")
}
