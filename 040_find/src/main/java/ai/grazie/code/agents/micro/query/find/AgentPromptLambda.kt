/*
 * Prompt-building extension that adds SystemPromptBuilder's text as the system message.
 */
package ai.grazie.code.agents.micro.query.find

import ai.jetbrains.code.prompt.dsl.PromptBuilder

internal object AgentPromptLambda : Function1<PromptBuilder, Unit> by (fun PromptBuilder.() {
    system(SystemPromptBuilder)
})
