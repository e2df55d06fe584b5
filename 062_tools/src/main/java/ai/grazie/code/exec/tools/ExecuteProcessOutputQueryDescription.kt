/*
 * Supplies the description of the optional output query argument as a callback that writes into a
 * text builder.
 */
package ai.grazie.code.exec.tools

import ai.jetbrains.code.prompt.text.TextContentBuilder

internal data object ExecuteProcessOutputQueryDescription : (TextContentBuilder) -> Unit {
    /**
     * This only tells the caller how to phrase a query: it warns that large outputs may be cut or
     * summarized generically without one, and asks for under 200 characters, a limit nothing here
     * checks.
     */
    override fun invoke(builder: TextContentBuilder) = with(builder) {
        +"A directive that guides extraction of specific information from command outputs that are too large to process directly. "
        +"When you specify a command that might generate extensive output, include this parameter to indicate what information you're actually looking for. "
        +"For instance, if you need error messages, configuration settings, or specific patterns in the output, state this clearly. "
        +"Without this parameter, large outputs may be truncated or summarized generically. With it, extraction will focus on preserving exactly what you need. "
        +"Keep under 200 characters and be as specific as possible about your information requirements."
    }
}
