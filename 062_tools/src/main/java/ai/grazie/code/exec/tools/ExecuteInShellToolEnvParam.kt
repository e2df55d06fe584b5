/*
 * Builds the prompt text for the environment argument, expecting each variable as name=value.
 */
package ai.grazie.code.exec.tools

import ai.jetbrains.code.prompt.text.TextContentBuilder

internal val ExecuteInShellToolEnvParam: TextContentBuilder.() -> Unit = {
    +"Additional environment variables, each in name=value format."
    +"For example: LANG=en_US.UTF-8 or DEBUG=false."
}
