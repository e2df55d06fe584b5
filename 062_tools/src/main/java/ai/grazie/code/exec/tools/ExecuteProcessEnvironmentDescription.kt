/*
 * Supplies the description of the environment argument as a text builder callback, asking for each
 * entry in name=value form.
 */
package ai.grazie.code.exec.tools

import ai.jetbrains.code.prompt.text.TextContentBuilder

internal data object ExecuteProcessEnvironmentDescription : (TextContentBuilder) -> Unit {
    override fun invoke(builder: TextContentBuilder) = with(builder) {
        +"A list of environment variables to be set for the command. "
        +"These variables will be set in the command's environment before execution. "
        +"Each of the values should be in a form name=value, such as LANG=en_US.UTF-8."
    }
}
