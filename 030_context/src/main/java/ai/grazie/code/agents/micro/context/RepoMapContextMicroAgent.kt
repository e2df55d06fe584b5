/*
 * Finds files relevant to a task by turning the query into a set of code entity names, then
 * scoring repository files against those names with the repo map, and returns the leading results
 * as a numbered markdown list. execute runs the whole pipeline on the IO dispatcher. There, a
 * separate extractor agent produces the names before the repo map is consulted. The root, file
 * system and repo map are fixed at construction and only read. Any exception in the pipeline
 * becomes the returned text instead of propagating.
 */
package ai.grazie.code.agents.micro.context

import ai.grazie.code.agents.core.event.EventHandler
import ai.grazie.code.agents.micro.base.MicroReactAgent
import ai.grazie.code.features.repomap.RepoMap
import ai.grazie.code.agents.core.tools.ToolRegistry
import ai.jetbrains.code.prompt.dsl.Prompt
import ai.jetbrains.code.prompt.dsl.prompt
import ai.jetbrains.code.prompt.executor.model.CodePromptExecutor as PromptExecutor
import ai.grazie.code.prompt.markdown.markdown
import ai.grazie.code.files.model.FileSystemProvider
import ai.jetbrains.code.prompt.llm.JetBrainsAIModels
import kotlin.time.measureTimedValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class RepoMapContextMicroAgent<Path> (
    val root: Path,
    val fs: FileSystemProvider.ReadOnly<Path>,
    val repoMap: RepoMap<Path, *>,
    handler: EventHandler, executor: PromptExecutor,
) : MicroReactAgent(
    id = "agent-repomap-context",
    handler,
    executor,
), ContextMicroAgent {
    private val logger: Logger = LoggerFactory.getLogger(RepoMapContextMicroAgent::class.java)

    override val contextAgentId: String = "repomap_context"
    override val description: String = markdown {
        +"Retrieves files potentially relevant to a given task using repository map (graph of code references)"
    }
    override val tools: ToolRegistry = ToolRegistry {}
    override val prompt: Prompt = prompt(JetBrainsAIModels.Anthropic.sonnet_3_5, "code-engine-repomap-context-agent") {
    }

    override suspend fun execute(query: String): String {
        return getRepoMapAnalysis(query)
    }

    private suspend fun getRepoMapAnalysis(query: String): String =
        withContext(Dispatchers.IO) {
            try {
                val agent = CodeEntitiesExtractorMicroAgent(handler, executor)
                // The extractor's reply is split on single spaces, so it must be space-separated
                // names; repeated names collapse into one set entry.
                val codeEntities = agent.execute(query).split(" ").toSet()
                logger.info("Code entities extracted from the query: $codeEntities")

                logger.info("Finding important files")
                val (scoredFiles, scoringTime) = measureTimedValue { repoMap.getScores(codeEntities) }
                logger.info("PageRank took ${scoringTime.inWholeMilliseconds}ms")

                val analysis = StringBuilder()
                analysis.appendLine("### Top-10 Most Relevant Files")
                // Entries are taken in the order the returned map iterates them, with paths shown
                // relative to root. With 3 scored files the list runs 1. to 3.; with 25, only the
                // first ten appear.
                scoredFiles.entries.take(10).forEachIndexed { index, (file, score) ->
                    analysis.appendLine("${index + 1}. ${fs.relativize(root, file)} (Score: $score)")
                }
                analysis.appendLine()
                logger.info("$analysis")
                analysis.toString()
            } catch (e: Exception) {
                // The error is returned as the result string, so callers receive text whether or
                // not scoring succeeded.
                logger.error("Error analyzing repository map", e)
                "Error analyzing repository map: ${e.message}"
            }
        }
}
