/*
 * Gives read access to a stage's conversation; both getters read the context on every access, so
 * they show changes a write session makes.
 */
package ai.grazie.code.agents.local.agent.stage

import ai.grazie.code.agents.core.tools.ToolDescriptor
import ai.jetbrains.code.prompt.dsl.Prompt

/** A view of the stage's conversation. */
public open class LocalAgentLLMReadSession internal constructor(protected val context: LocalAgentLLMContext) {
    public val prompt: Prompt get() = context.prompt

    public val tools: List<ToolDescriptor> get() = context.tools
}
