/*
 * Supplies the fixed label given to withTimer for find-errors requests.
 */
package ai.grazie.code.lsp.server.services

internal object CodeEngineCodeServiceFindErrorsTimerName : () -> String {
    override fun invoke(): String {
        return "Code Find Errors"
    }
}
