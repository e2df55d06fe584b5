/*
 * Serializable value record of one call: function name, argument list, object identifier and
 * offset.
 */
package ai.grazie.code.ml.fuzzy.resolve.utils

import kotlinx.serialization.Serializable

@Serializable
data class CallInfo(
    val functionName: String,
    val arguments: List<ArgumentInfo>,
    val objectIdentifier: String,
    val offset: Int
)
