/*
 * Supplies the fixed text describing the class-and-object Dice similarity feature.
 */
package ai.grazie.code.ml.fuzzy.resolve

internal fun ClassAndObjectDiceDescription(): String =
    "Calculates the dice similarity between the class and object identifiers"
