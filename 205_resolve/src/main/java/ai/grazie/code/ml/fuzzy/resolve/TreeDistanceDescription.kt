/*
 * Supplies the fixed text describing the file-path tree distance feature.
 */
package ai.grazie.code.ml.fuzzy.resolve

internal fun TreeDistanceDescription(): String =
    "Calculates the tree distance between the usage file path and the definition file path"
