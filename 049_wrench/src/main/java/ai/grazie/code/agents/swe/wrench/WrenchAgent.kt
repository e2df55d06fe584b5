/*
 * Runs one implementation request through four suspend calls in strict order, each waiting for the
 * one before it. The exploration text is produced once and used twice: as markdown input to the
 * Definition of Done planner, and under a heading in the developer agent's context. The raw query
 * goes to the planner, the repo map agent and the developer agent. In the developer agent's task
 * it is joined with the rendered Definition of Done.
 */
package ai.grazie.code.agents.swe.wrench

import ai.grazie.code.agents.micro.context.RepoMapContextMicroAgent
import ai.grazie.code.agents.micro.dod.DefinitionOfDonePlanner
import ai.grazie.code.agents.micro.explore.ExploreMicroAgent
import ai.grazie.code.prompt.markdown.markdown
import ai.grazie.utils.mpp.LoggerFactory
import ai.grazie.utils.mpp.MPPLogger
import ai.grazie.utils.mpp.create

/**
 * Orchestrates implementation tasks by coordinating exploration, planning, and development steps.
 *
 * Workflow:
 * 1. Explore code to gather context
 * 2. Define completion criteria
 * 3. Identify relevant files
 * 4. Implement solution
 */
public class WrenchAgent<Path>(
    private val dodAgent: DefinitionOfDonePlanner,
    private val devAgent: WrenchDevAgent<Path>,
    private val explorationAgent: ExploreMicroAgent<Path>,
    private val repoMapAgent: RepoMapContextMicroAgent<Path>,
) {
    public suspend fun execute(query: String): String {
        log.info { """:: Executing Wrench Agent for query: '$query'""" }

        // Explore repository
        log.info { "Step 1: Exploring repository" }
        val exploration = explorationAgent.execute()
        log.info { "Step 1 completed. Exploration result length: ${exploration.length} characters" }

        // Define completion criteria
        log.info { "Step 2: Defining Definition of Done" }
        // The planner gets the query plus the exploration wrapped as markdown. Its result is later
        // turned into text with toString and added to the developer agent's task.
        val dod = dodAgent.execute(query, markdown { +exploration })
        log.info { "Step 2 completed. DoD created: $dod" }

        // Search for potentially relevant files
        log.info { "Step 3: Finding relevant files" }
        val relevantFiles = repoMapAgent.execute(query)
        log.info { "Step 3 completed. Found ${relevantFiles.length} relevant files." }

        // Run
        log.info { "Step 4: Executing planned changes" }
        // Task and context are kept apart. The task holds what to do and when it counts as done.
        // The context holds the two gathered reference sections, each under its own heading.
        val result = devAgent.execute(
            query = markdown {
                +query
                +dod.toString()
            },
            context = markdown {
                h2("EXPLORATION RESULTS")
                +exploration
                h2("POTENTIALLY RELEVANT FILES")
                +relevantFiles
            }
        )
        log.info { ":: Wrench Agent completed successfully" }
        // This may be the developer agent's fixed failure message rather than real output, and it
        // is returned unchanged.
        return result
    }

    public companion object {
        /**
         * One logger lives in the companion object and is shared by all instances.
         */
        private val log: MPPLogger = LoggerFactory.create(WrenchAgent::class)
    }
}
