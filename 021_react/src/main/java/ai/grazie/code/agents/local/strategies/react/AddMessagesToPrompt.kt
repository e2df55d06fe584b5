/*
 * Appends each message from a fixed list to a prompt builder through its message call, keeping
 * list order.
 */
package ai.grazie.code.agents.local.strategies.react

import ai.jetbrains.code.prompt.dsl.PromptBuilder
import ai.jetbrains.code.prompt.message.Message

private class AddMessagesToPrompt(
    private val additional: List<Message>
) : PromptBuilder.() -> Unit {
    override fun invoke(updatePrompt: PromptBuilder) {
        additional.forEach { updatePrompt.message(it) }
    }
}
