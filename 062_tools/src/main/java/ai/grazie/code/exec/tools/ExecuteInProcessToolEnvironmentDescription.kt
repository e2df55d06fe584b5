/*
 * Defines the prompt text for the environment argument: a list of variables applied to the command
 * before it runs.
 */
package ai.grazie.code.exec.tools

import ai.jetbrains.code.prompt.text.TextContentBuilder

/**
 * Each entry must be written as name=value, as the LANG example shows.
 */
internal val ExecuteInProcessToolEnvironmentDescription: TextContentBuilder.() -> Unit = {
    +"A list of environment variables to be set for the command. "
    +"These variables will be set in the command's environment before execution. "
    +"Each of the values should be in a form name=value, such as LANG=en_US.UTF-8."
}
