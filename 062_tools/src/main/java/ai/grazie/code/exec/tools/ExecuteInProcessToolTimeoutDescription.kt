/*
 * Defines the prompt text for the timeout argument, which is given as a duration string such as
 * '60s' or '2m'.
 */
package ai.grazie.code.exec.tools

import ai.jetbrains.code.prompt.text.TextContentBuilder

/**
 * The 30-second default and 5-minute cap stated here also appear in the main tool description, so
 * keep the two texts in step.
 */
internal val ExecuteInProcessToolTimeoutDescription: TextContentBuilder.() -> Unit = {
    +"The maximum time to wait for the command to complete. "
    +"If not specified, the default timeout of 30 seconds will be used. "
    +"For long-running commands, consider increasing this value or breaking down the command into smaller steps. "
    +"The value should be a string representing a duration, such as '60s', '2m', or '5m'. "
    +"Note that there is a maximum allowed timeout of 5 minutes."
    +"Try avoiding to use to long timeouts unless absolutely necessary. "
    +"Use the default value of 30sec as much as possible."
}
