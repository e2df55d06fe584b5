/*
 * Exposes an AgentQuery agent as a tool that takes a query string and an optional absolute path.
 * Arguments arrive as the serializable Args type, and the descriptor gives the tool's name,
 * description and parameters. doExecute turns the path string into the file system's Path type,
 * hands both values to the agent and returns the agent's string result.
 */
package ai.grazie.code.agents.micro.query

import ai.grazie.code.agents.core.tools.SimpleTool
import ai.grazie.code.agents.core.tools.Tool
import ai.grazie.code.agents.core.tools.ToolDescriptor
import ai.grazie.code.agents.core.tools.ToolParameterDescriptor
import ai.grazie.code.agents.core.tools.ToolParameterType
import ai.grazie.code.files.model.FileSystemProvider

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

/**
 * Tool that passes natural language queries to an [AgentQuery] agent.
 *
 * @property agent AgentQuery instance to use for processing queries
 * @property fs FileSystemProvider used to resolve the optional path
 */
public class AgentQueryTool<Path : Any>(
    public val agent: AgentQuery<Path>,
    public val fs: FileSystemProvider.ReadOnly<Path>,
) : SimpleTool<AgentQueryTool.Args>() {

    /**
     * Arguments for the query operation
     *
     * @property query The query to execute
     * @property path Absolute path to focus the search on
     */
    @Serializable
    public data class Args(
        val query: String,
        val path: String? = null,
    ) : Tool.Args

    override val argsSerializer: KSerializer<Args> = Args.serializer()

    /**
     * The value is lazy, so the descriptor and its trimmed description text are built on first
     * access and reused on every later access.
     */
    override val descriptor: ToolDescriptor by lazy {
        // Only query is listed as required, which matches Args, where query has no default; path
        // is listed as optional because Args gives it a null default.
        ToolDescriptor(
            name = "agent-query",
            description = """
                A smart query tool that automatically chooses between find and explain modes based on the query content.
                It also determines the appropriate effort level based on query complexity.
                
                For finding and locating code elements, use keywords like:
                - find, where, locate, path, show, list, search for, look for
                
                For explanations and analysis, use keywords like:
                - how, why, explain, analyze, describe, what does, purpose
                
                The tool will automatically:
                1. Choose between find and explain modes
                2. Set appropriate effort level (LOW, MEDIUM, HIGH)
                3. Process the query with the most suitable agent
            """.trimIndent(),
            requiredParameters = listOf(
                ToolParameterDescriptor(
                    name = "query",
                    description = "The query to execute",
                    type = ToolParameterType.String,
                )
            ),
            optionalParameters = listOf(
                ToolParameterDescriptor(
                    name = "path",
                    description = "Absolute path to focus the search on",
                    type = ToolParameterType.String,
                ),
            ),
        )
    }

    /**
     * A null path skips fromAbsoluteString and passes null to the agent. A given path, such as
     * "/repo/src", is first converted through fs, so the agent always receives a Path value or
     * null, never the raw string.
     */
    override suspend fun doExecute(args: Args): String = agent.execute(args.query, args.path?.let { fs.fromAbsoluteString(it) })
}
