/*
 * Describes one parameter: name, optional type and default, variadic flag.
 */
package ai.grazie.code.features.resolve.ml.utils

data class ParameterInfo(
    val name: String,
    val type: String?,
    val defaultValue: String?,
    val isVariadic: Boolean,
)
