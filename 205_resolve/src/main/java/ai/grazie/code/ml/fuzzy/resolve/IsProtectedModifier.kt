/*
 * Reports on each invoke whether the given modifier list includes protected, by delegating the
 * check.
 */
package ai.grazie.code.ml.fuzzy.resolve

import ai.grazie.code.ml.fuzzy.resolve.features.Modifiers

internal class IsProtectedModifier(
    private val modifiers: List<String>,
) : () -> Boolean {
    override operator fun invoke() = Modifiers.isProtected(modifiers)
}
