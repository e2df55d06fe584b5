/*
 * Holds the callee name, extracted arguments and object identifier of one call.
 */
package ai.grazie.code.features.resolve.ml.utils

data class CallInfo(
    val functionName: String,
    val arguments: List<ArgumentInfo>,
    val objectIdentifier: String
)
