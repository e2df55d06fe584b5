/*
 * Supplies the analysis-phase steps as a list-building lambda: each item call adds one
 * instruction, and the last embeds the think tool's name so the prompt names that tool directly.
 */
package ai.grazie.code.agents.swe.wrench

import ai.grazie.code.agents.micro.tool.ThinkTool
import ai.grazie.code.prompt.markdown.MarkdownContentBuilder

internal val DevAnalysisPhase: MarkdownContentBuilder.ListContext.() -> Unit = {
    item("Analyze the task description and the definition of done for it.")
    item("Verify that the project in healthy state and setup the environment.")
    item("Determine overall state of the project and the main things that affect what needs to be done.")
    item("Document your summary findings utilizing '${ThinkTool.name}'")
}
