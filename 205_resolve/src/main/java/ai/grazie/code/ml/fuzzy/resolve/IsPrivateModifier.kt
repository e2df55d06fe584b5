/*
 * Reports on each invoke whether the given modifier list includes private, by delegating the
 * check.
 */
package ai.grazie.code.ml.fuzzy.resolve

import ai.grazie.code.ml.fuzzy.resolve.features.Modifiers

internal class IsPrivateModifier(
    private val modifiers: List<String>,
) : () -> Boolean {
    override operator fun invoke() = Modifiers.isPrivate(modifiers)
}
