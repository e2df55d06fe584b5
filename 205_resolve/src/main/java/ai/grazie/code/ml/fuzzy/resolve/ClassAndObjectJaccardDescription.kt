/*
 * Supplies the fixed text describing the class-and-object Jaccard similarity feature.
 */
package ai.grazie.code.ml.fuzzy.resolve

internal fun ClassAndObjectJaccardDescription(): String =
    "Calculates the jaccard similarity between the class and object identifiers"
