/*
 * Parameter rules for one OpenAI model: a four-value reasoning-effort list ending in "xhigh", and
 * verbosity narrowed to "medium" on top of the shared checks.
 */
package ai.grazie.llm.provider.openai.profile.definitions

import ai.grazie.model.cloud.exceptions.requireOrBadRequest
import ai.grazie.model.llm.definitions.LLMParameterDescriptor
import ai.grazie.model.llm.profile.LLMProfile
import ai.grazie.model.llm.utils.verbosity
import ai.grazie.utils.attributes.Attributes

internal class GPT5_1_Codex_Max_ParameterDefinition(
    supportedLLMParameterDescriptors: Set<LLMParameterDescriptor>
) : OpenAIParameterDefinition(supportedLLMParameterDescriptors) {
    /**
     * "xhigh" is accepted here, while "minimal" and "none" are rejected.
     */
    override fun supportedValuesForReasoningEffort(): List<String> {
        return listOf("low", "medium", "high", "xhigh")
    }

    /**
     * The superclass runs first, so "loud" fails with the generic verbosity message, while "low"
     * passes there and then fails here.
     */
    override fun validateParameters(name: String, parameters: Attributes, profile: LLMProfile) {
        super.validateParameters(name, parameters, profile)

        parameters.verbosity?.let { verbosity ->
            requireOrBadRequest(verbosity in listOf("medium")) {
                "Acceptable values of verbosity for GPT-5-1-CODEX-MAX model: [medium]"
            }
        }
    }
}
