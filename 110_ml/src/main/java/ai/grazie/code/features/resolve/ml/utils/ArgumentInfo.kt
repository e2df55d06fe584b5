/*
 * Holds an argument's identifiers string and an optional, nullable name.
 */
package ai.grazie.code.features.resolve.ml.utils

data class ArgumentInfo(val identifiers: String, val name: String?)
