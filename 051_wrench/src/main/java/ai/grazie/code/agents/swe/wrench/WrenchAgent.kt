/*
 * Runs a query in two sequential steps: the exploration agent runs first with no arguments, then
 * its result is appended to the caller's context and passed with the query to the development
 * agent. The development agent's string is returned unchanged, so exploration must finish before
 * development starts.
 */
package ai.grazie.code.agents.swe.wrench

import ai.grazie.code.agents.micro.context.elemet.WrenchAgentContextElement
import ai.grazie.code.agents.micro.context.elemet.impl.ExplorationResultContextSection
import ai.grazie.code.agents.micro.context.elemet.impl.MarkdownContextElement
import ai.grazie.code.agents.micro.explore.ExploreMicroAgent
import ai.grazie.utils.mpp.LoggerFactory
import ai.grazie.utils.mpp.MPPLogger
import ai.grazie.utils.mpp.create

class WrenchAgent<Path : Any>(
    private val devAgent: WrenchDevAgent<Path>,
    private val explorationAgent: ExploreMicroAgent<Path>
) {
    companion object {
        /**
         * One logger held in the companion object, shared by every instance.
         */
        private val logger: MPPLogger = LoggerFactory.create(WrenchAgent::class)
    }

    /**
     * With the default empty context, the development agent receives only the exploration element.
     */
    suspend fun execute(query: String, context: List<WrenchAgentContextElement> = emptyList()): String {
        logger.info { "Running Wrench Agent with $query" }

        logger.info { "Executing exploration agent" }
        // The query is not passed here, so exploration does not depend on it.
        val exploration = explorationAgent.execute()
        logger.info { "Exploration completed: $exploration" }

        logger.info { "Executing development task" }
        // The exploration result is handed to the development agent as an extra context element
        val enhancedContext = context + listOf(
            MarkdownContextElement(
                section = ExplorationResultContextSection,
                content = exploration
            )
        )

        val result = devAgent.execute(query, enhancedContext)
        logger.info { "Development task completed" }

        return result
    }
}
