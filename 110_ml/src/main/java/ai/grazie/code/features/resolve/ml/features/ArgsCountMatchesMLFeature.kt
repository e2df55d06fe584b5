/*
 * Computes whether a call's argument count fits the callee's parameters, leaving out defaulted,
 * variadic and a leading self parameter from the required count; a null parameter list gives
 * false.
 */
package ai.grazie.code.features.resolve.ml.features

import ai.grazie.code.features.resolve.ml.utils.CallInfo
import ai.grazie.code.features.resolve.ml.utils.ParameterInfo

object ArgsCountMatchesMLFeature : MLFeature {
    override val name: String
        get() = "args_count_matches"

    fun extract(callInfo: CallInfo, parameters: List<ParameterInfo>?): Boolean {
        val arguments = callInfo.arguments
        if (parameters == null) return false

        val defaultParamsCount = parameters.count { it.defaultValue != null }
        val variadicParamsCount = parameters.count { it.isVariadic }
        val instanceParamCount = parameters.firstOrNull()?.let { if (it.name == "self") 1 else 0 } ?: 0
        // A leading self counts toward the maximum unless the call has a receiver; e.g. (self, a,
        // b=1) called as obj.f(x) gives required 1, max 2, so it matches.
        val maxArgumentCount = if (instanceParamCount > 0 && callInfo.objectIdentifier.isNotEmpty()) {
            parameters.size - instanceParamCount
        } else parameters.size
        val requiredArgsNumber = parameters.size - defaultParamsCount - variadicParamsCount - instanceParamCount
        val hasVariadic = parameters.any { it.isVariadic }

        return if (hasVariadic) {
            arguments.size >= requiredArgsNumber
        } else {
            arguments.size in requiredArgsNumber..maxArgumentCount
        }
    }
}
