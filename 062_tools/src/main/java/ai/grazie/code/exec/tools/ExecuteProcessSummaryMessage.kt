/*
 * Puts already rendered summary text under a fixed heading line.
 */
package ai.grazie.code.exec.tools

internal class ExecuteProcessSummaryMessage(
    private val rendered: String,
) : () -> String {
    /**
     * The space after the line break indents the summary's first line by one character.
     */
    override operator fun invoke(): String =
        "Summarized output:\n $rendered"
}
