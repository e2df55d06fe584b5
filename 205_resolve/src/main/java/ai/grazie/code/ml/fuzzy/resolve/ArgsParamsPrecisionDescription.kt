/*
 * Supplies the fixed human-readable text describing the argument-to-parameter precision feature.
 */
package ai.grazie.code.ml.fuzzy.resolve

internal fun ArgsParamsPrecisionDescription(): String =
    "Calculates the precision distance between arguments and parameters"
