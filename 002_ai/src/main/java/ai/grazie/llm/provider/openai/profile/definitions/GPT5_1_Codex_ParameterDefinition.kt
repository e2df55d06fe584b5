/*
 * Parameter rules for one OpenAI model that keep the base reasoning-effort values and allow only
 * "medium" verbosity.
 */
package ai.grazie.llm.provider.openai.profile.definitions

import ai.grazie.model.cloud.exceptions.requireOrBadRequest
import ai.grazie.model.llm.definitions.LLMParameterDescriptor
import ai.grazie.model.llm.profile.LLMProfile
import ai.grazie.model.llm.utils.verbosity
import ai.grazie.utils.attributes.Attributes

internal class GPT5_1_Codex_ParameterDefinition(
    supportedLLMParameterDescriptors: Set<LLMParameterDescriptor>
) : OpenAIParameterDefinition(supportedLLMParameterDescriptors) {
    /**
     * The shared checks run first. A value such as "high" passes them and is then rejected below,
     * so both checks must hold.
     */
    override fun validateParameters(name: String, parameters: Attributes, profile: LLMProfile) {
        super.validateParameters(name, parameters, profile)

        parameters.verbosity?.let { verbosity ->
            requireOrBadRequest(verbosity in listOf("medium")) {
                "Acceptable values of verbosity for GPT-5-1-CODEX model: [medium]"
            }
        }
    }
}
