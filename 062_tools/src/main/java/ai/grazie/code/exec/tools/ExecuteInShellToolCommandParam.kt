/*
 * Builds the prompt text describing the command argument, steering directory changes to the
 * separate working_dir argument.
 */
package ai.grazie.code.exec.tools

import ai.jetbrains.code.prompt.text.TextContentBuilder

internal val ExecuteInShellToolCommandParam: TextContentBuilder.() -> Unit = {
    +"The exact shell command line to execute, e.g. \"git status\" or \"./gradlew assemble\"."

    +"Do not include 'cd' commands here, instead utilize working_dir"
}
