/*
 * Returns the constant label "Code Document" on each invocation.
 */
package ai.grazie.code.lsp.server.services

internal object DocumentTimerLabel: () -> String {
    override fun invoke(): String = "Code Document"
}
