/*
 * Parameter rules for one OpenAI model that replace the accepted reasoning-effort values.
 */
package ai.grazie.llm.provider.openai.profile.definitions

import ai.grazie.model.llm.definitions.LLMParameterDescriptor

internal class GPT5ParameterDefinition(
    supportedLLMParameterDescriptors: Set<LLMParameterDescriptor>
) : OpenAIParameterDefinition(supportedLLMParameterDescriptors) {
    /**
     * "minimal" is accepted here, but the base list rejects it.
     */
    override fun supportedValuesForReasoningEffort(): List<String> {
        return listOf("minimal", "low", "medium", "high")
    }
}
