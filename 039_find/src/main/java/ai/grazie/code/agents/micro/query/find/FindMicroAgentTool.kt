package ai.grazie.code.agents.micro.query.find

import ai.grazie.code.agents.core.tools.Tool
import ai.grazie.code.agents.core.tools.ToolDescriptor
import ai.grazie.code.agents.core.tools.ToolParameterDescriptor
import ai.grazie.code.agents.core.tools.ToolParameterType
import ai.grazie.code.agents.core.tools.ToolResult
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.tool.model.FileSystemEntry
import ai.grazie.code.files.tool.model.prompt.entry
import ai.grazie.code.prompt.markdown.markdown
import ai.grazie.code.prompt.xml.xml
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

/**
 * A tool for interacting with [FindMicroAgent] as with a standalone tool.
 *
 * @param Path A type used to represent file paths
 *
 * @property agent A micro agent that does actual search
 * @property serialization Serialization used to parse file paths
 */
public class FindMicroAgentTool<Path : Any>(
    public val agent: FindMicroAgent<Path>,
    public val serialization: FileSystemProvider.Serialization<Path>,
) : Tool<FindMicroAgentTool.Args, FindMicroAgentTool.Result>() {

    /**
     * Kept in the companion so the tool's name and parameters can be read without building an
     * instance.
     */
    public companion object {
        /**
         * Descriptor for the [FindMicroAgentTool].
         */
        public val descriptor: ToolDescriptor = ToolDescriptor(
            name = "find_in_codebase",
            description = markdown {
                +"Finds files and folders in the codebase that are relevant to the given query."
            },
            requiredParameters = listOf(
                ToolParameterDescriptor(
                    name = "query",
                    description = markdown {
                        +"Description of what should be found."
                    },
                    type = ToolParameterType.String,
                ),
                ToolParameterDescriptor(
                    name = "path",
                    description = markdown {
                        +"Absolute path to search in."
                    },
                    type = ToolParameterType.String,
                ),
            ),
        )
    }

    /**
     * Arguments for the [FindMicroAgentTool].
     */
    @Serializable
    public data class Args internal constructor(
        val query: String,

        val path: String,
    ) : Tool.Args

    /**
     * Result of the [FindMicroAgentTool].
     *
     * @property summary Condensed summary of the explored files
     * @property matches List of relevant file system entries found
     */
    @Serializable
    public data class Result(
        val summary: String,
        val matches: List<Match>,
    ) : ToolResult.JSONSerializable<Result>, ToolResult.ToXML, ToolResult.ToMarkdown {

        /**
         * Resulting match from exploring and finding relevant files.
         *
         * @property entry File system entry
         * @property reason Reasoning about why the entry is relevant to the query
         */
        @Serializable
        public data class Match internal constructor(
            val entry: FileSystemEntry,

            val reason: String,
        )

        override val serializer: KSerializer<Result> = Result.serializer()

        override fun toXML(): String = xml {
            tag("result") {
                +summary

                // With no matches the XML holds only the summary text, with no empty matches tag.
                if (matches.isNotEmpty()) {
                    tag("matches") {
                        for (match in matches) {
                            tag("match") {
                                entry(match.entry)

                                tag("reason") {
                                    +match.reason
                                }
                            }
                        }
                    }
                }
            }
        }

        override fun toMarkdown(): String = markdown {
            h2("Summary")

            +summary

            br()

            // With no matches the Markdown stops after the Summary section.
            if (matches.isNotEmpty()) {
                h2("Matches")

                for (match in matches) {
                    h3("Match")

                    entry(match.entry)

                    +match.reason

                    // Separates each match from the next one.
                    br()
                }
            }
        }

        /**
         * The default string form is the Markdown rendering.
         */
        override fun toStringDefault(): String = toMarkdown()
    }

    override val argsSerializer: KSerializer<Args> = Args.serializer()

    /**
     * Reuses the companion descriptor so the instance and static views always agree.
     */
    override val descriptor: ToolDescriptor = FindMicroAgentTool.descriptor

    override suspend fun execute(args: Args): Result {
        // The path is parsed as an absolute string, matching the "Absolute path" wording that the
        // descriptor gives the model.
        val path = serialization.fromAbsoluteString(args.path)
        val result = agent.execute(args.query, path)

        // A null from the agent is turned into an IllegalStateException, so callers never see a
        // null Result; a failed search surfaces only as a thrown error.
        return checkNotNull(result) { "Failed to execute Find Micro Agent" }
    }
}
