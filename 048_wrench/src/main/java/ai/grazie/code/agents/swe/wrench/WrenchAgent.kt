/*
 * Runs a coding request through a fixed, sequential pipeline: explore the repository, plan a
 * Definition of Done, find relevant files through the repo map, then hand the work to the
 * development agent. The exploration text is wrapped as a markdown context element and passed to
 * the planner ahead of the caller's context. The development agent then gets exploration, relevant
 * files and caller context, plus a markdown prompt built from the query and the planned Definition
 * of Done. Each step needs the output of the ones before it.
 */
package ai.grazie.code.agents.swe.wrench

import ai.grazie.code.agents.micro.context.RepoMapContextMicroAgent
import ai.grazie.code.agents.micro.context.elemet.WrenchAgentContextElement
import ai.grazie.code.agents.micro.context.elemet.impl.ExplorationResultContextSection
import ai.grazie.code.agents.micro.context.elemet.impl.MarkdownContextElement
import ai.grazie.code.agents.micro.context.elemet.impl.RelevantFilesContextSection
import ai.grazie.code.agents.micro.dod.DefinitionOfDone
import ai.grazie.code.agents.micro.dod.DefinitionOfDonePlanner
import ai.grazie.code.agents.micro.explore.ExploreMicroAgent
import ai.grazie.code.prompt.markdown.markdown
import ai.grazie.utils.mpp.LoggerFactory
import ai.grazie.utils.mpp.MPPLogger
import ai.grazie.utils.mpp.create

class WrenchAgent<Path>(
    private val dodAgent: DefinitionOfDonePlanner,
    private val devAgent: WrenchDevAgent<Path>,
    private val explorationAgent: ExploreMicroAgent<Path>,
    private val repoMapAgent: RepoMapContextMicroAgent<Path>,
) {
    companion object {
        private val logger: MPPLogger = LoggerFactory.create(WrenchAgent::class)
    }

    suspend fun execute(query: String, userContext: Iterable<WrenchAgentContextElement> = listOf()): String {
        logger.info { "Starting Wrench Agent with query: $query" }

        logger.info { "Exploring repository structure" }
        val exploration = explorationAgent.execute()
        logger.info { "Exploration completed: $exploration" }

        logger.info { "Building context from exploration results" }
        val explorationContext = MarkdownContextElement(
            section = ExplorationResultContextSection,
            content = exploration
        )

        // Exploration results come first, before the caller's elements, so the planner sees the
        // repository overview before any user-supplied context.
        val enhancedPlanningContext = listOf(explorationContext) + userContext

        val dod: DefinitionOfDone = dodAgent.execute(query, enhancedPlanningContext)
        logger.info { "DoD planned: $dod" }

        logger.info { "Using RepoMap to find relevant files" }
        // The repo map lookup gets only the query, not the exploration or user context.
        val relevantFiles = repoMapAgent.execute(query)
        logger.info { "RepoMap completed: $relevantFiles" }

        val relevantFilesContext = MarkdownContextElement(
            section = RelevantFilesContextSection,
            content = relevantFiles
        )

        // The same exploration element is reused here, and the relevant-files section is added
        // only for development, not for planning.
        val executionContext = listOf(explorationContext, relevantFilesContext) + userContext

        logger.info { "Executing development task" }
        val result = devAgent.execute(
            markdown {
                h1("Task")
                t(query)
                h1("Definition of Done")
                // Only the final output of the last entry in the Definition of Done goes into the
                // prompt, and earlier entries are dropped.
                t(dod.last().finalResult.output)
            },
            executionContext,
        )
        logger.info { "Development task completed" }

        return result
    }
}
