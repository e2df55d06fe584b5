/*
 * Supplies the description of the working directory argument as a callback that writes into a text
 * builder.
 */
package ai.grazie.code.exec.tools

import ai.jetbrains.code.prompt.text.TextContentBuilder

internal data object ExecuteProcessDirectoryDescription : (TextContentBuilder) -> Unit {
    /**
     * Asks for an absolute path, while the command argument text asks for relative ones.
     */
    override fun invoke(builder: TextContentBuilder) = with(builder) {
        +"An absolute system path where the command must be executed. "
        +"This path determines the working directory for the command, ensuring it runs in the correct context. "
    }
}
