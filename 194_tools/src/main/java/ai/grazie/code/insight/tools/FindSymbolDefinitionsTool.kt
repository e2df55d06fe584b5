/*
 * Finds where a symbol is defined, by exact name, and reports each definition as an absolute file
 * path paired with a line number. The definitions provider supplies a flow of source positions,
 * which is capped at the requested count and grouped by file. Each file is then read once so that
 * every offset in it can be turned into a line. The pairs are returned in a serializable result
 * that renders itself as JSON.
 */
package ai.grazie.code.insight.tools

import ai.grazie.code.files.model.Documents
import ai.grazie.code.insight.model.DefinitionsProvider
import ai.grazie.code.insight.model.SourcePosition
import ai.grazie.code.agents.core.tools.Tool
import ai.grazie.code.agents.core.tools.ToolDescriptor
import ai.grazie.code.agents.core.tools.ToolParameterDescriptor
import ai.grazie.code.agents.core.tools.ToolParameterType
import ai.grazie.code.agents.core.tools.ToolResult
import ai.grazie.code.agents.core.tools.annotations.LLMDescription
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.readText
import ai.jetbrains.code.prompt.text.text
import kotlinx.serialization.KSerializer
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Tool that finds the files and line numbers where symbols with a given name are defined
 *
 * @param fs For interacting with project files
 * @param definitionsProvider To find symbol definitions in files
 */
public class FindSymbolDefinitionsTool<Path>(
    private val fs: FileSystemProvider.ReadOnly<Path>,
    private val definitionsProvider: DefinitionsProvider<SourcePosition<Path>>,
) : Tool<FindSymbolDefinitionsTool.Args, FindSymbolDefinitionsTool.Result>() {
    override val argsSerializer: KSerializer<Args> = Args.serializer()
    override val resultSerializer: KSerializer<Result> = Result.serializer()

    /**
     * The parameter names here must match the serial names in Args ("name" and
     * "max_number_of_results"), and the default of 10 is repeated there, so change both together.
     */
    override val descriptor: ToolDescriptor = ToolDescriptor(
        name = "find_symbol_definitions",
        description = text {
            +"Find file positions where any symbol with the given name is defined."
            +"Prefer it over other search tools for symbol definition lookups."
            +"Returns list of pairs of absolute file paths and the line numbers where the matched symbol is defined."
        },
        requiredParameters = listOf(
            ToolParameterDescriptor("name", "The exact name to find definitions for. Do not use regex syntax", ToolParameterType.String)
        ),
        optionalParameters = listOf(
            ToolParameterDescriptor("max_number_of_results", "Maximum number of results to return. Default value is 10.", ToolParameterType.Integer, 10)
        ),
    )

    override suspend fun execute(args: Args): Result {
        val definitions = definitionsProvider.getDefinitions(args.name)
        // Applying take before toList stops collecting the flow after maxNumberOfResults
        // positions. groupBy keeps paths in first-seen order, so files appear in the order the
        // provider yields them.
        val pathsToSourcePositions = definitions.take(args.maxNumberOfResults).toList().groupBy { it.path }

        val symbols = buildList {
            for ((path, sourcePositions) in pathsToSourcePositions) {
                // Each file is read once per path, and all of its offsets are resolved against
                // that same content.
                val content = fs.readText(path)
                val sourceAbsolutePath = fs.toAbsolutePathString(path)
                addAll(
                    sourcePositions.map {
                        // The character offset is mapped onto the file text, and only the line of
                        // the resulting position is kept.
                        val documentPosition = Documents.toPosition(it.offset, content)
                        sourceAbsolutePath to documentPosition.line
                    }
                )
            }
        }

        // The count is taken after truncation, so it never exceeds maxNumberOfResults.
        logger.info { "Found ${symbols.size} definitions for symbol named: ${args.name}" }
        return Result(symbols)
    }

    @Serializable
    public data class Result(
        val symbols: List<Pair<String, Int>>,
    ) : ToolResult {
        /**
         * kotlinx.serialization encodes each Pair as an object with "first" (the path) and
         * "second" (the line) fields.
         */
        override fun toStringDefault(): String = Json.encodeToString(serializer(), this)
    }

    /**
     * SerialName maps the JSON key used in the descriptor onto the camel-case property.
     */
    @Serializable
    public data class Args(
        @property:LLMDescription("The exact name to find definitions for. Do not use regex syntax")
        val name: String,
        @property:LLMDescription("Maximum number of results to return. Default value is 10.")
        @SerialName("max_number_of_results")
        val maxNumberOfResults: Int = 10,
    ) : Tool.Args

    public companion object {
        private val logger = KotlinLogging.logger {}
    }
}
