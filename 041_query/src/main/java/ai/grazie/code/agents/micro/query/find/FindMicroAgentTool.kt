/*
 * Exposes a find micro agent as a callable tool whose name, Markdown description and
 * argument/result serializers are passed up to the Tool base class. A call decodes Args holding a
 * query and an absolute path string, converts the path through the read-only file system provider,
 * runs the agent, and returns its Result. Agent exceptions and a null agent result both surface as
 * RuntimeException. The Result carries a summary plus matched entries with reasons and renders as
 * XML or Markdown. Markdown is what gets sent back to the model and what toString returns.
 */
package ai.grazie.code.agents.micro.query.find

import ai.grazie.code.files.tool.utils.entry
import ai.koog.agents.core.agent.exception.AIAgentException
import ai.grazie.code.agents.core.tools.Tool
import ai.grazie.code.agents.core.tools.annotations.LLMDescription
import ai.grazie.code.prompt.markdown.markdown
import ai.grazie.code.prompt.xml.xml
import ai.koog.rag.base.files.FileSystemProvider
import ai.koog.rag.base.files.model.FileSystemEntry
import ai.koog.serialization.JSONSerializer
import kotlinx.serialization.Serializable

/**
 * Generic over Path so the agent and the file system provider share one path type; the provider
 * turns the caller's string into that type.
 */
class FindMicroAgentTool<Path>(
    val agent: FindMicroAgent<Path>,
    val fs: FileSystemProvider.ReadOnly<Path>,
) : Tool<FindMicroAgentTool.Args, FindMicroAgentTool.Result>(
    Args.serializer(),
    Result.serializer(),
    TOOL_NAME,
    markdown {
        +"This tool is powered by an intelligent micro agent that analyzes and understands code context to find specific elements in your codebase."
        +"Unlike simple text search (ctrl+F), it intelligently interprets your query to locate classes, functions, variables, or files that best match your intent."
        +"It requires a detailed query describing what to search for, why you need this information, and an absolute path defining the search scope."
        newline()

        +"When to use:"
        bulleted {
            item("Locating specific declarations or implementations with contextual understanding.")
            item("Finding relevant usages of code elements across the codebase.")
            item("Discovering files and code patterns related to your specific needs.")
            item("When you need intelligent search that understands code structure and semantics.")
        }

        +"When NOT to use:"
        bulleted {
            item("Broad, ambiguous, or conceptual searches (e.g., 'find code related to payments' without specific identifiers).")
            item("Code understanding, explanation, or refactoring suggestions.")
            item("Searching outside the provided `path` directory.")
        }
        newline()

        +"The agent analyzes your query, searches intelligently, and returns findings with file paths, line numbers, and relevant code snippets, along with explanations of why each result matches your needs."
    },
) {
    companion object {
        /**
         * Name under which the tool is registered, handed to the Tool constructor.
         */
        const val TOOL_NAME: String = "find_in_codebase"
    }

    // Decoded through Args.serializer(); path stays a plain string until execute converts it.
    @Serializable
    data class Args(
        @property:LLMDescription("A detailed search query for the intelligent agent to analyze. The more details you provide about what you're looking for and why you need it, the better the agent can understand your needs and deliver relevant results. Focus on identifiable code structures like class/function names, variable names, specific text snippets, or file name patterns.")
        val query: String,
        @property:LLMDescription("The absolute file system path to the directory where the search should begin. This defines the search scope and must be absolute and correctly formatted for the operating system.")
        val path: String
    )

    @Serializable
    data class Result(
        val summary: String,
        val matches: List<Match>
    ) {
        @Serializable
        data class Match(
            val entry: FileSystemEntry,
            val reason: String
        )

        /**
         * Emits one match element per entry, with entry and reason children; with no matches only
         * the summary element appears.
         */
        fun toXML(): String = xml {
            tag("result") {
                tag("summary") { +summary }
                matches.forEach { match ->
                    tag("match") {
                        tag("entry") {
                            entry(match.entry)
                        }
                        tag("reason") { +match.reason }
                    }
                }
            }
        }

        fun toMarkdown(): String = markdown {
            h2("Summary")
            +summary
            newline()
            // The bullet list is skipped when nothing matched, leaving just the Summary heading
            // and text.
            if (matches.isNotEmpty()) {
                bulleted {
                    matches.forEach { match ->
                        item {
                            entry(match.entry)
                            +match.reason
                        }
                    }
                }
            }
        }

        /**
         * Lets string interpolation and logging show the same Markdown the model receives.
         */
        override fun toString() = toMarkdown()
    }

    override suspend fun execute(args: Args): Result {
        // Conversion happens before the agent runs, so a path the provider rejects fails before
        // any search starts.
        val path = fs.fromAbsolutePathString(args.path)
        val result = try {
            agent.execute(args.query, path)
        } catch (e: AIAgentException) {
            throw RuntimeException(e)
        }
        // A null from the agent is treated as a failure rather than an empty result.
        return result ?: throw RuntimeException("Failed to execute Find Micro Agent")
    }

    // The JSON serializer is ignored; the model receives the Markdown rendering instead of JSON.
    override fun encodeResultToString(result: Result, serializer: JSONSerializer): String = result.toMarkdown()
}
