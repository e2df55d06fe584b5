package ai.grazie.code.agents.swe.wrench

import ai.grazie.code.prompt.markdown.MarkdownContentBuilder

/** The phases of a dev agent's work, each with its steps: analysis, planning and execution. */
internal fun MarkdownContentBuilder.ListContext.DevPhases() {
    item("ANALYSIS PHASE") { bulleted(DevAnalysisPhase) }
    item("PLANNING PHASE") { bulleted(DevPlanningPhase) }
    item("EXECUTION PHASE") { bulleted(DevExecutionPhase) }
}

/** The principles a dev agent keeps to, one item each. */
internal fun MarkdownContentBuilder.ListContext.DevPrinciples() {
    KeyPrinciples.forEach { item(it) }
}
