/*
 * Supplies a fixed rewrite label, shaped like the other timer-name objects.
 */
package ai.grazie.code.lsp.server.services

internal object CodeEngineCodeServiceRewriteTimerName : () -> String {
    override fun invoke(): String {
        return "Code Rewrite"
    }
}
