/*
 * Gives agents that mix in this interface a shared default language model.
 */
package ai.grazie.code.agents.swe.orchestrated.micro

import ai.jetbrains.code.prompt.llm.JetBrainsAIModels
import ai.jetbrains.code.prompt.llm.LLModel

interface PlanAgentMixin {
    /**
     * Implementers inherit this getter's model unless they override the property themselves.
     */
    val model: LLModel
        get() = JetBrainsAIModels.Anthropic.sonnet_3_7
}
