/*
 * Converts one Python parameter syntax node into a ParameterInfo, reading its name, annotation,
 * default value and star markers from the node's direct children.
 */
package ai.grazie.code.ml.fuzzy.resolve.utils

import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.children
import fleet.com.jetbrains.lang.syntax.findFirstChild
import fleet.com.jetbrains.python.PyElementTypes
import fleet.com.jetbrains.python.PyTokenTypes
import fleet.com.jetbrains.python.psi.PyElementType

internal class ExtractPythonParameter(private val whitespace: List<PyElementType>) : (SyntaxNode) -> ParameterInfo {
    override fun invoke(param: SyntaxNode): ParameterInfo {
        val nameNode = param.findFirstChild { it.type == PyTokenTypes.IDENTIFIER }

        // A parameter with `=` carries its default value as the last child
        val node = param.takeIf { node -> node.children().any { it.type == PyTokenTypes.EQ } }
        val defaultValueNode = node?.children()?.lastOrNull()

        val typeAnnotationNode = param.findFirstChild { it.type == PyElementTypes.ANNOTATION }
        // Skips the colon and any token type listed in whitespace, so the first remaining
        // annotation child supplies the type text.
        val typeAnnotation = typeAnnotationNode?.findFirstChild { it.type != PyTokenTypes.COLON && it.type !in whitespace }

        // A missing identifier yields an empty name, while a missing annotation or default stays
        // null; a direct `*` or `**` child marks the parameter special.
        return ParameterInfo(
            name = nameNode?.text?.toString() ?: "",
            type = typeAnnotation?.text?.toString(),
            defaultValue = defaultValueNode?.text?.toString(),
            isSpecial = param.children().any { it.type == PyTokenTypes.MULT || it.type == PyTokenTypes.EXP }
        )
    }
}
