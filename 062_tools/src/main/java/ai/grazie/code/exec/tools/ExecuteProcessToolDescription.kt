/*
 * Supplies the main description of the process tool as a text builder callback, restating in one
 * passage what the separate argument descriptions in this package say about paths, output queries
 * and timeouts.
 */
package ai.grazie.code.exec.tools

import ai.jetbrains.code.prompt.text.TextContentBuilder

internal data object ExecuteProcessToolDescription : (TextContentBuilder) -> Unit {
    /**
     * The 30 second default and 5 minute ceiling repeat the timeout argument text, so changing
     * either value means editing both objects to keep them consistent.
     */
    override fun invoke(builder: TextContentBuilder) = with(builder) {
        +"This tool executes a given command as an isolated process within a specified directory. "
        +"It manages the process execution, NOT a shell environment. "
        +"The command runs as a separate process with its own environment settings and working directory. "
        +"Executed processes cannot modify the parent application's working directory or environment variables. "
        +"Commands must use relative path references to files or directories, and must not attempt to access system resources outside the given context."
        +"It should be used only for safe operations and is not intended for commands that modify critical system configurations."
        +"This tool supports filtering or summarizing the output based on a provided query, which helps extract relevant information from potentially verbose output. "
        +"Commands will automatically time out after 30 seconds by default, but this can be configured using the timeout parameter. "
        +"There is a maximum allowed timeout of 5 minutes. "
        +"Long-running commands should be broken down into smaller steps to avoid timeouts."
    }
}
