/*
 * Builds a Parser that runs the platform syntax parser over the input with the Python syntax
 * definition, passes the caller's cancellation check through, and wraps the resulting tree as a
 * Fleet syntax node.
 */
package ai.grazie.code.features.python

import ai.grazie.code.insight.psi.Parser
import ai.grazie.code.insight.psi.fleet.asFleetSyntaxNode
import com.intellij.platform.syntax.tree.parse
import fleet.com.jetbrains.python.syntax.PythonSyntaxDefinition

fun PythonParser() = Parser { input, isCancelledProvider ->
    parse(
        input,
        PythonSyntaxDefinition,
        PythonSyntaxDefinition.getLanguage(),
        { sequenceOf(PythonSyntaxDefinition.getLanguage()) },
        isCancelledProvider,
        null
    ).asFleetSyntaxNode { PythonSyntaxDefinition.getLanguage() }
}
