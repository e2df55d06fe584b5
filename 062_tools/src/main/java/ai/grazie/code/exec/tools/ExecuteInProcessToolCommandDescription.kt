/*
 * Defines the prompt text that describes the command argument. It asks for a command spawned
 * directly by a program launcher, not a shell, using only relative paths.
 */
package ai.grazie.code.exec.tools

import ai.jetbrains.code.prompt.text.TextContentBuilder

/**
 * Options and parameters must be separate arguments. Each fragment ends with a space, so the
 * sentences stay apart when joined.
 */
internal val ExecuteInProcessToolCommandDescription: TextContentBuilder.() -> Unit = {
    +"The exact command to be spawned as a process. "
    +"This should be formatted as you would provide it to a program launcher, not a shell. "
    +"Commands must use only relative path references to files or directories. "
    +"Include any necessary options or parameters as separate arguments."
}
