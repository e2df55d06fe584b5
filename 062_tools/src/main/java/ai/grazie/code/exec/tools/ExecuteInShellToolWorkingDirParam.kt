/*
 * Builds the prompt text for the working directory argument, requiring an absolute path that
 * already exists.
 */
package ai.grazie.code.exec.tools

import ai.jetbrains.code.prompt.text.TextContentBuilder

internal val ExecuteInShellToolWorkingDirParam: TextContentBuilder.() -> Unit = {
    +"An absolute filesystem path where the command runs, e.g. \"/home/user/project\"."
    +"Must exist and be accessible; otherwise execution will fail immediately."
}
