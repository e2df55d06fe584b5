/*
 * Supplies the fixed text describing the file-path recall distance feature.
 */
package ai.grazie.code.ml.fuzzy.resolve

internal fun FilePathsRecallDistanceDescription(): String = "Recall distance between usage and definition file paths"
