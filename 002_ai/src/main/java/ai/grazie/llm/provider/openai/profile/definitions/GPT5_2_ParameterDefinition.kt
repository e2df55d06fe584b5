/*
 * Parameter rules for one OpenAI model that accept "none" as a reasoning effort.
 */
package ai.grazie.llm.provider.openai.profile.definitions

import ai.grazie.model.llm.definitions.LLMParameterDescriptor

internal class GPT5_2_ParameterDefinition(
    supportedLLMParameterDescriptors: Set<LLMParameterDescriptor>
) : OpenAIParameterDefinition(supportedLLMParameterDescriptors) {
    /**
     * Same list as the GPT5_1 definition, so "minimal" is rejected.
     */
    override fun supportedValuesForReasoningEffort(): List<String> {
        return listOf("none", "low", "medium", "high")
    }
}
