/*
 * Supplies the description of the command argument as a callback that writes into any text builder
 * passed to it.
 */
package ai.grazie.code.exec.tools

import ai.jetbrains.code.prompt.text.TextContentBuilder

internal data object ExecuteProcessCommandDescription : (TextContentBuilder) -> Unit {
    /**
     * The sentences are appended in the order written, and each but the last ends in a space so
     * they join cleanly.
     */
    override fun invoke(builder: TextContentBuilder) = with(builder) {
        +"The exact command to be spawned as a process. "
        +"This should be formatted as you would provide it to a program launcher, not a shell. "
        +"Commands must use only relative path references to files or directories. "
        +"Include any necessary options or parameters as separate arguments."
    }
}
