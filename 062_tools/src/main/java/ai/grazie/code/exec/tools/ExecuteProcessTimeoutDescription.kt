/*
 * Supplies the description of the timeout argument as a text builder callback, stating a 30 second
 * default and a 5 minute ceiling.
 */
package ai.grazie.code.exec.tools

import ai.jetbrains.code.prompt.text.TextContentBuilder

internal data object ExecuteProcessTimeoutDescription : (TextContentBuilder) -> Unit {
    /**
     * Writing these values here does not enforce them; any default or limit must be applied by
     * whatever reads the argument.
     */
    override fun invoke(builder: TextContentBuilder) = with(builder) {
        +"The maximum time to wait for the command to complete. "
        +"If not specified, the default timeout of 30 seconds will be used. "
        +"For long-running commands, consider increasing this value or breaking down the command into smaller steps. "
        +"The value should be a string representing a duration, such as '60s', '2m', or '5m'. "
        +"Note that there is a maximum allowed timeout of 5 minutes."
        +"Try avoiding to use to long timeouts unless absolutely necessary. "
        +"Use the default value of 30sec as much as possible."
    }
}
