/*
 * Runs a three-step pipeline. The exploration agent first describes the project. The planner then
 * turns the user query and that description into a Definition of Done. Finally the dev agent gets
 * the Definition of Done, the query and fixed code-analysis instructions as its query, with the
 * exploration text as separate context. The steps must stay in this order because each one
 * consumes the previous step's output, and the dev agent's string is returned unchanged.
 */
package ai.grazie.code.agents.swe.wrench

import ai.grazie.code.agents.micro.dod.DefinitionOfDone
import ai.grazie.code.agents.micro.dod.DefinitionOfDonePlanner
import ai.grazie.code.agents.micro.explore.ExploreMicroAgent
import ai.grazie.code.prompt.markdown.markdown
import ai.grazie.utils.mpp.LoggerFactory
import ai.grazie.utils.mpp.MPPLogger
import ai.grazie.utils.mpp.create

public class WrenchAgent<Path : Any>(
    private val dodAgent: DefinitionOfDonePlanner,
    private val devAgent: WrenchDevAgent<Path>,
    private val explorationAgent: ExploreMicroAgent<Path>,
) {
    public companion object {
        private val logger: MPPLogger = LoggerFactory.create(WrenchAgent::class)
    }

    public suspend fun execute(query: String, ): String {
        logger.info { "Running Wrench agent with query: $query" }

        logger.info { "Exploring possible modifications.." }
        // Exploration is called without the query, so its result does not depend on the request;
        // the same text is reused for both the planner and the dev agent.
        val exploration: String = explorationAgent.execute()
        logger.info { "Exploration result: $exploration" }

        logger.info { "Creating Definition of Done..." }
        // The planner sees the exploration only as a "Project structure" line of context.
        val dodContext = markdown {
            +"Project structure: $exploration"
        }
        val dod: DefinitionOfDone = dodAgent.execute(query, dodContext)
        logger.info { "DoD created:\n$dod" }

        logger.info { "Running development phase..." }
        // The dev query is the Definition of Done text, a blank line and the original query,
        // followed by instructions that point the agent at the Exploration Section, which arrives
        // separately as devContext.
        val devQuery = markdown {
            +dod.toString()
            +""
            +query
            newline()
            h1("CODE ANALYSIS")
            +"Identified Files and Components:"
            bulleted {
                item("Related files listed in Exploration Section")
            }
            newline()
            h2("Architecture Patterns:")
            bulleted {
                item("Refer to the files from the Exploration Section.")
                item("Do not search for other files, as the Exploration Section is the primary source.")
            }
        }
        // WrenchDevAgent places this under its CONTEXT heading.
        val devContext = markdown {
            +exploration
        }
        val result = devAgent.execute(devQuery, devContext)
        logger.info { "Development phase completed." }

        return result
    }
}
