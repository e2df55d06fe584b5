/*
 * Builds the overall shell tool description as prompt text, telling the model what the tool
 * returns, how timeouts and failures surface, and which uses are off-limits.
 */
package ai.grazie.code.exec.tools

import ai.jetbrains.code.prompt.text.TextContentBuilder

internal val ExecuteInShellToolDescription: TextContentBuilder.() -> Unit = {
    +"Executes a user‐specified shell commandIN  a given working directory."
    +"It captures stdout, stderr, and exit code, returning them in a structured result."
    +"Do not use this tool to change system configuration, install software, or escalate privileges."
    +"If the command exceeds the timeout or returns a non‐zero exit code, that information is surfaced to the caller."
}
