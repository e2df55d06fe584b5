/*
 * Builds prompt text for the timeout argument, stating its range and default in seconds.
 */
package ai.grazie.code.exec.tools

import ai.jetbrains.code.prompt.text.TextContentBuilder

internal val ExecuteInShellToolTimeoutParam: TextContentBuilder.() -> Unit = {
    +"(Optional) Maximum execution time in seconds (1 to 300)."
    +"Defaults to 60 sec. If the command runs longer, it will be terminated."
}
