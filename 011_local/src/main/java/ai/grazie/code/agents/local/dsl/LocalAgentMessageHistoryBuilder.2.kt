package ai.grazie.code.agents.local.dsl

import ai.jetbrains.code.prompt.dsl.PromptBuilder

/**
 * Adds an empty system message and an empty user message
 */
fun PromptBuilder.g() {
    // The system message is added before the user message, and both are empty.
    system("")
    user("")
}
