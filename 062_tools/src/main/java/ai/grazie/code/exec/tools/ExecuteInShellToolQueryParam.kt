/*
 * Builds the prompt text for the query argument, asking for a short instruction that narrows large
 * command output.
 */
package ai.grazie.code.exec.tools

import ai.jetbrains.code.prompt.text.TextContentBuilder

internal val ExecuteInShellToolQueryParam: TextContentBuilder.() -> Unit = {
    +"A brief natural-language query to extract or summarize relevant portions"
    +"from potentially large outputs, e.g. \"show only error lines\" or \"extract config settings\"."
    +"Keep under 200 characters."
}
