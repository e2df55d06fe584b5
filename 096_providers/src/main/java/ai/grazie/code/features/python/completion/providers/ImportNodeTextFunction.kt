/*
 * A singleton function value that turns a SyntaxNode into a CharSequence by delegating to
 * getTextAsStr.
 */
package ai.grazie.code.features.python.completion.providers

import ai.grazie.code.insight.psi.getTextAsStr
import fleet.com.jetbrains.lang.syntax.SyntaxNode

internal object ImportNodeTextFunction : (SyntaxNode) -> CharSequence {
    override fun invoke(node: SyntaxNode): CharSequence {
        return node.getTextAsStr()
    }
}
