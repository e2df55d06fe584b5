/*
 * Returns the constant label "Code Explain" on each invocation.
 */
package ai.grazie.code.lsp.server.services

internal object ExplainTimerLabel : () -> String {
    override fun invoke(): String = "Code Explain"
}
