/*
 * Shared request-parameter validation for OpenAI models. It checks parameter combinations and
 * value ranges, and each failure goes through requireOrBadRequest with a readable message.
 * Subclasses change behaviour by overriding supportedValuesForReasoningEffort,
 * validateResponseFormat, or validateParameters after calling super.
 */
package ai.grazie.llm.provider.openai.profile.definitions

import ai.grazie.model.cloud.exceptions.requireOrBadRequest
import ai.grazie.model.llm.definitions.LLMParameterDescriptor
import ai.grazie.model.llm.definitions.ParameterDefinition
import ai.grazie.model.llm.parameters.LLMParameters
import ai.grazie.model.llm.profile.LLMProfile
import ai.grazie.model.llm.utils.functions
import ai.grazie.model.llm.utils.length
import ai.grazie.model.llm.utils.numberOfChoices
import ai.grazie.model.llm.utils.predictedOutput
import ai.grazie.model.llm.utils.reasoningEffort
import ai.grazie.model.llm.utils.responseFormat
import ai.grazie.model.llm.utils.temperature
import ai.grazie.model.llm.utils.topP
import ai.grazie.model.llm.utils.verbosity
import ai.grazie.utils.attributes.Attributes

abstract class OpenAIParameterDefinition(
    supportedLLMParameterDescriptors: Set<LLMParameterDescriptor>
) : ParameterDefinition {

    override val supportedLLMParameterDescriptors = supportedLLMParameterDescriptors

    /**
     * Hook for subclasses to check the response format. The base version returns when it is absent
     * and checks nothing else. It is called last from validateParameters.
     */
    open fun validateResponseFormat(parameters: Attributes) {
        parameters.responseFormat ?: return
    }

    /**
     * Each check runs only when its parameter is present, and the first failing check stops
     * validation. Absent parameters are never checked.
     */
    override fun validateParameters(name: String, parameters: Attributes, profile: LLMProfile) {
        super.validateParameters(name, parameters, profile)

        // A predicted output excludes response format, length, functions and number of choices.
        // The first one present fails, with a message naming both parameters' fqdn.
        parameters.predictedOutput?.also {
            requireOrBadRequest(parameters.responseFormat == null) {
                notSupportedTogether(LLMParameters.predictedOutput.fqdn, LLMParameters.responseFormat.fqdn)
            }
            requireOrBadRequest(parameters.length == null) {
                notSupportedTogether(LLMParameters.predictedOutput.fqdn, LLMParameters.length.fqdn)
            }
            requireOrBadRequest(parameters.functions == null) {
                notSupportedTogether(LLMParameters.predictedOutput.fqdn, LLMParameters.functions.fqdn)
            }
            requireOrBadRequest(parameters.numberOfChoices == null) {
                notSupportedTogether(LLMParameters.predictedOutput.fqdn, LLMParameters.numberOfChoices.fqdn)
            }
        }

        // Both bounds are inclusive: 2.0 passes and 2.1 fails.
        parameters.temperature?.also { temperature ->
            requireOrBadRequest(temperature in 0.0..2.0) {
                "Acceptable values of temperature: [0.0: 2.0]"
            }
        }

        // 1.0 passes and 1.01 fails.
        parameters.topP?.also { topP ->
            requireOrBadRequest(topP in 0.0..1.0) {
                "Acceptable values of top-p: [0.0: 1.0]"
            }
        }

        // Uses the overridable list, so the same value can pass on one model and fail on another.
        // The message lists the values that model accepts.
        parameters.reasoningEffort?.also { reasoningEffort ->
            val supportedReasoningValues = supportedValuesForReasoningEffort()
            requireOrBadRequest(reasoningEffort in supportedReasoningValues) {
                "Invalid reasoning effort: $reasoningEffort. Acceptable values: $supportedReasoningValues"
            }
        }

        // Subclasses can narrow this set further but not widen it, because this check always runs
        // when they call super.
        parameters.verbosity?.also { verbosity ->
            requireOrBadRequest(verbosity in listOf("low", "medium", "high")) {
                "Acceptable values of verbosity: [low, medium, high]"
            }
        }

        // Runs after all built-in checks, so a failure here only appears once everything above has
        // passed.
        validateResponseFormat(parameters)
    }

    /**
     * Default accepted reasoning-effort values. Subclasses override this to add values such as
     * "minimal", "none" or "xhigh", or to drop some.
     */
    protected open fun supportedValuesForReasoningEffort(): List<String> {
        return listOf("low", "medium", "high")
    }

    /**
     * Builds the error text with the predicted-output parameter first and the conflicting
     * parameter second.
     */
    private fun notSupportedTogether(a: String, b: String) = "Parameter $a not supported with parameter $b"
}
