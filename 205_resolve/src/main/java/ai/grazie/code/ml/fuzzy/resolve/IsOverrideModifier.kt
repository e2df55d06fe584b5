/*
 * Reports on each invoke whether the given modifier list includes override, by delegating the
 * check.
 */
package ai.grazie.code.ml.fuzzy.resolve

import ai.grazie.code.ml.fuzzy.resolve.features.Modifiers

internal class IsOverrideModifier(
    private val modifiers: List<String>,
) : () -> Boolean {
    override operator fun invoke() = Modifiers.isOverride(modifiers)
}
