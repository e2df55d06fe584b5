/*
 * Supplies the planning-phase steps as a list-building lambda that appends three items; the last
 * interpolates the think tool's name so the instruction refers to it.
 */
package ai.grazie.code.agents.swe.wrench

import ai.grazie.code.agents.micro.tool.ThinkTool
import ai.grazie.code.prompt.markdown.MarkdownContentBuilder

internal val DevPlanningPhase: MarkdownContentBuilder.ListContext.() -> Unit = {
    item("Understand the correct way to verify the changes -- how to compile project, how to test, etc.")
    item("Gather the context needed to form an appropriate plan")
    item("Come up with the plan and document it via '${ThinkTool.name}'")
}
