/*
 * Supplies the fixed text describing the import Jaccard distance feature.
 */
package ai.grazie.code.ml.fuzzy.resolve

internal fun ImportJaccardDistanceDescription(): String =
    "Jaccard distance between the most relevant import in the usage file and the definition file"
