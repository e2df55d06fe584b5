/*
 * Registers one stage in a tool registry, with its tools supplied by SearchStageTools for the
 * given agent.
 */
package ai.grazie.code.agents.micro.query.find

import ai.grazie.code.agents.core.tools.ToolRegistry

internal class SearchToolRegistry<Path>(
    private val agent: FindMicroAgent<Path>,
) : (ToolRegistry.Builder) -> Unit {

    override fun invoke(registryBuilder: ToolRegistry.Builder) {
        registryBuilder.stage(
            tools = SearchStageTools(agent)
        )
    }
}
