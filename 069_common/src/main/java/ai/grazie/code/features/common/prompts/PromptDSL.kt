/*
 * Extension helpers let a chat builder add a system or user message by filling a fresh
 * PromptBuilder in a block and passing on its build result.
 */
package ai.grazie.code.features.common.prompts

import ai.grazie.model.llm.chat.v5.LLMChat

internal fun LLMChat.Builder.system(block: PromptBuilder.() -> Unit) {
    val builder = PromptBuilder()
    builder.block()
    system(builder.build())
}

internal fun LLMChat.Builder.user(block: PromptBuilder.() -> Unit) {
    val builder = PromptBuilder()
    builder.block()
    user(builder.build())
}
