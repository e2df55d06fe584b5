/*
 * Supplies the execution-phase steps as a list-building lambda that appends three instructions in
 * order: act on the plan, verify, then step back on failure.
 */
package ai.grazie.code.agents.swe.wrench

import ai.grazie.code.prompt.markdown.MarkdownContentBuilder

internal val DevExecutionPhase: MarkdownContentBuilder.ListContext.() -> Unit = {
    item("Follow your plan step-by-step updating the state of the project with write tools.")
    item("Verify that the changes are correct and work as expected.")
    item("If something fails, step-back to evaluate the changes.")
}
