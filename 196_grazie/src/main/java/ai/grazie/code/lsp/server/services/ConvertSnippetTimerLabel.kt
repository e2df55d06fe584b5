/*
 * Returns the constant label "Code Convert Snippet" on each invocation.
 */
package ai.grazie.code.lsp.server.services

internal object ConvertSnippetTimerLabel : () -> String {
    override fun invoke(): String = "Code Convert Snippet"
}
