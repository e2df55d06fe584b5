/*
 * Supplies the fixed label given to withTimer for generate requests.
 */
package ai.grazie.code.lsp.server.services

internal object CodeEngineCodeServiceGenerateTimerName : () -> String {
    override fun invoke(): String {
        return "Code Generate"
    }

}
