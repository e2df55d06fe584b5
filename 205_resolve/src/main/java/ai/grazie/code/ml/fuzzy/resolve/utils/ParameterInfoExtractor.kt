/*
 * Turns the syntax tree of a Java, Kotlin or Python function, or a Python class, into a list of
 * ParameterInfo records with a name, type text, default value text and a variadic flag. extract
 * first finds the language's parameter-list child, then passes it to the matching per-language
 * walker. Any other language, or a node without such a child, yields an empty list. Each walker
 * keeps only the list's direct children of the parameter node type and reads tokens from each one.
 * Python never reports a type, and Java never reports a default value.
 */
package ai.grazie.code.ml.fuzzy.resolve.utils

import ai.grazie.code.files.model.Language

import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.children
import fleet.com.jetbrains.lang.syntax.findFirstChild
import fleet.com.jetbrains.python.PyElementTypes
import fleet.com.jetbrains.python.PyTokenTypes
import fleet.com.jetbrains.python.psi.PyElementType
import fleet.com.intellij.psi.java.JavaTokenType
import fleet.org.jetbrains.kotlin.KtNodeTypes
import fleet.org.jetbrains.kotlin.lexer.KtTokens

object ParameterInfoExtractor {

    fun extract(methodNode: SyntaxNode, language: Language): List<ParameterInfo> {
        val parameterListNode = when (language) {
            Language.java -> {
                // Java parameter lists are matched by the string form of the node type, not by a
                // type constant.
                methodNode.findFirstChild { it.type.toString() == "PARAMETER_LIST" }
            }
            Language.kotlin -> {
                methodNode.findFirstChild { it.type == KtNodeTypes.VALUE_PARAMETER_LIST }
            }
            Language.python -> {
                methodNode.findFirstChild {
                    // The class check looks at methodNode, not at the child, so for a class
                    // declaration the first child that is either a parameter list or an argument
                    // list is taken.
                    it.type == PyElementTypes.PARAMETER_LIST ||
                    methodNode.type == PyElementTypes.CLASS_DECLARATION && it.type == PyElementTypes.ARGUMENT_LIST
                }
            }
            else -> null
        } ?: return emptyList()

        return when (language) {
            Language.java -> extractJavaParameters(parameterListNode)
            Language.kotlin -> extractKotlinParameters(parameterListNode)
            Language.python -> extractPythonParameters(parameterListNode)
            else -> emptyList()
        }
    }

    private fun extractJavaParameters(parameterList: SyntaxNode): List<ParameterInfo> {
        return parameterList.children()
            .filter { it.type.toString() == "PARAMETER" }
            .map { param ->
                val nameNode = param.findFirstChild { it.type == JavaTokenType.IDENTIFIER }
                val typeNode = param.findFirstChild { it.type.toString() == "TYPE" }
                // If no identifier is found, calling toString on the null text gives the string
                // "null" as the name.
                val name = nameNode?.text.toString()
                val type = typeNode?.text?.toString()
                // Only direct children are checked for the ellipsis, as in `String... args`.
                val vararg = param.children().any { it.type == JavaTokenType.ELLIPSIS }
                ParameterInfo(
                    name = name,
                    type = type,
                    defaultValue = null,
                    isVariadic = vararg
                )
            }
            .toList()
    }

    private fun extractKotlinParameters(parameterList: SyntaxNode): List<ParameterInfo> {
        return parameterList.children()
            .filter { it.type == KtNodeTypes.VALUE_PARAMETER }
            .map { param ->
                val nameNode = param.findFirstChild { it.type == KtTokens.IDENTIFIER }
                val typeNode = param.findFirstChild { it.type == KtNodeTypes.TYPE_REFERENCE }
                val eqNode = param.findFirstChild { it.type == KtTokens.EQ }
                // Without '=' the index points past the last child, so no default value is found
                val eqIndex = if (eqNode == null) param.children().toList().size else param.children().indexOf(eqNode)
                // This takes the first non-whitespace child after '='. For example, with children
                // [IDENTIFIER, COLON, WS, TYPE_REFERENCE, WS, EQ, WS, INTEGER_CONSTANT], eqIndex
                // is 5 and the result is the constant at index 7.
                val defaultValueNode = param.children().firstOrNull { it.type != KtTokens.WHITE_SPACE && param.children().indexOf(it) > eqIndex }
                val name: String = nameNode?.text.toString()
                val type = typeNode?.text?.toString()
                val defaultValue = defaultValueNode?.text?.toString()
                ParameterInfo(
                    name = name,
                    type = type,
                    defaultValue = defaultValue,
                    isVariadic = param.text.toString().contains("vararg ")
                )
            }
            .toList()
    }

    private fun extractPythonParameters(parameterList: SyntaxNode): List<ParameterInfo> {
        // Punctuation and whitespace tokens that are not parameters themselves
        val whitespace: List<PyElementType> = listOf(PyTokenTypes.LPAR, PyTokenTypes.RPAR, PyTokenTypes.COMMA, PyTokenTypes.SPACE, PyTokenTypes.EQ, PyTokenTypes.MULT)
        // Only named parameters are kept, so separators such as a bare '*' or '/', line breaks and
        // comments never become parameters of their own.
        return parameterList.children()
            .filter { it.type == PyElementTypes.NAMED_PARAMETER }
            .map { param ->
                val nameNode = param.findFirstChild { it.type == PyTokenTypes.IDENTIFIER }
                val eqIndex = param.children().indexOfFirst { it.type == PyTokenTypes.EQ }
                // indexOfFirst returns -1 when there is no '=', which means no default. For `x =
                // 1` the children after '=' are a space and then the expression, and skipping the
                // listed tokens lands on the expression.
                val defaultValueNode = if (eqIndex < 0) null else param.children().drop(eqIndex + 1).firstOrNull { !whitespace.contains(it.type) }
                ParameterInfo(
                    name = (nameNode?.text ?: param.text).toString(),
                    type = null,
                    defaultValue = defaultValueNode?.text?.toString(),
                    isVariadic = param.children().any { it.type == PyTokenTypes.MULT || it.type == PyTokenTypes.EXP }
                )
            }
            .toList()
    }
}
