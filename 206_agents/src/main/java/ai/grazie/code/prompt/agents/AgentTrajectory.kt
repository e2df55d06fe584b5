package ai.grazie.code.prompt.agents

import ai.jetbrains.code.prompt.text.TextContentBuilder

/**
 * A worked example of an agent's run, shown to the LLM: the [query], the tool [steps] taken, and
 * what they led to.
 */
public data class AgentTrajectory(
    val query: String,
    val steps: List<ToolStep>,
    val conclusion: String,
    val result: String? = null,
) {
    /** A call of [tool] with its [instruction], why it was made and what it found. */
    public data class ToolStep(val tool: String, val instruction: String, val purpose: String, val facts: String)
}

/** Writes [trajectory] as an example. */
public fun TextContentBuilder.trajectory(trajectory: AgentTrajectory) {
    +"EXAMPLE:"
    +trajectory.query
    trajectory.steps.forEachIndexed { index, step ->
        +"Step ${index + 1}: ${step.tool}"
        padding("  ") {
            +step.instruction
            +"Purpose: ${step.purpose}"
            +"Facts: ${step.facts}"
        }
    }
    +"Conclusion: ${trajectory.conclusion}"
    trajectory.result?.let { +"Result: $it" }
    br()
}
