/*
 * Supplies the fixed text describing the class-and-object Editex similarity feature.
 */
package ai.grazie.code.ml.fuzzy.resolve

internal fun ClassAndObjectEditexDescription(): String =
    "Calculates the editex similarity between the class and object identifiers"
