/*
 * Defines the prompt text for the working-directory argument, which must be an absolute path.
 */
package ai.grazie.code.exec.tools

import ai.jetbrains.code.prompt.text.TextContentBuilder

/**
 * This absolute path sets the working directory that the other descriptions' relative paths are
 * resolved against.
 */
internal val ExecuteInProcessToolWorkingDirectoryDescription: TextContentBuilder.() -> Unit = {
    +"An absolute system path where the command must be executed. "
    +"This path determines the working directory for the command, ensuring it runs in the correct context. "
}
