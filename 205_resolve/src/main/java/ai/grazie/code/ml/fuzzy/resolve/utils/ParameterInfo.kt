/*
 * Turns the syntax tree of a method, function or (for Python) class declaration into a list of
 * parameter records for Java, Kotlin, Python, JavaScript and TypeScript. `build` first finds the
 * language's parameter-list child under the given node, then passes it to a per-language extractor
 * that walks only that list's direct children. A missing list or an unsupported language yields an
 * empty list. Each extractor fills just the fields it reads: Java never sets a default value, and
 * JavaScript/TypeScript never set a type.
 */
package ai.grazie.code.ml.fuzzy.resolve.utils

import ai.grazie.code.files.model.Language
import ai.grazie.code.insight.psi.getTextAsStr
import ai.grazie.code.insight.psi.elementTypeIn

import com.intellij.java.syntax.element.JavaSyntaxElementType
import com.intellij.java.syntax.element.JavaSyntaxTokenType

import fleet.com.intellij.lang.javascript.JSElementTypes
import fleet.com.intellij.lang.javascript.JSTokenTypes
import fleet.com.intellij.lang.typescript.TypeScriptStubElementTypes
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.children
import fleet.com.jetbrains.lang.syntax.findFirstChild
import fleet.com.jetbrains.python.syntax.element.PyElementTypes
import fleet.com.jetbrains.python.syntax.element.PyTokenTypes
import fleet.org.jetbrains.kotlin.kmp.lexer.KtTokens
import fleet.org.jetbrains.kotlin.kmp.parser.KtNodeTypes

import kotlinx.serialization.Serializable

/**
 * Each field is null when the extractor finds no matching node, and isVariadic marks Java `...`,
 * Kotlin `vararg`, Python `*`/`**` or JavaScript `...` parameters.
 */
@Serializable
data class ParameterInfo(
  val name: String?,
  val type: String?,
  val defaultValue: String?,
  val isVariadic: Boolean
) {
  companion object {
    /**
     * The two `when` blocks must list the same languages, since the first picks the list node and
     * the second picks the extractor for it.
     */
    fun build(methodNode: SyntaxNode, language: Language): List<ParameterInfo> {
      val parameterList = when (language) {
        Language.java ->
          methodNode.findFirstChild { it.type == JavaSyntaxElementType.PARAMETER_LIST }

        Language.kotlin ->
          methodNode.findFirstChild { it.type == KtNodeTypes.VALUE_PARAMETER_LIST }

        Language.python ->
          methodNode.findFirstChild {
            // For a Python class declaration, its argument list (the base-class list) is treated
            // as the parameter list.
            it.type == PyElementTypes.PARAMETER_LIST || (methodNode.type == PyElementTypes.CLASS_DECLARATION && it.type == PyElementTypes.ARGUMENT_LIST)
          }

        Language.javaScript, Language.typeScript ->
          methodNode.findFirstChild { it.elementTypeIn(JSElementTypes.PARAMETER_LISTS) }

        else -> null
      } ?: return emptyList()

      return when (language) {
        Language.java -> extractJavaParameters(parameterList)
        Language.kotlin -> extractKotlinParameters(parameterList)
        Language.python -> extractPythonParameters(parameterList)
        Language.javaScript, Language.typeScript -> extractJavaScriptParameters(parameterList)
        else -> emptyList()
      }
    }

    private fun extractJavaParameters(parameterList: SyntaxNode): List<ParameterInfo> {
      // Parameters are matched by the element type's string name, not by a constant, so any child
      // whose type prints differently is skipped.
      return parameterList.children()
        .filter { it.type.toString() == "PARAMETER" }
        .map { param ->
          val nameNode = param.findFirstChild { it.type == JavaSyntaxTokenType.IDENTIFIER }
          val typeNode = param.findFirstChild { it.type.toString() == "TYPE" }
          val name = nameNode?.getTextAsStr()
          val type = typeNode?.getTextAsStr()
          // Only direct children are checked for the ellipsis token.
          val isVariadic = param.children().any { it.type == JavaSyntaxTokenType.ELLIPSIS }

          ParameterInfo(
            name = name,
            type = type,
            defaultValue = null,
            isVariadic = isVariadic
          )
        }.toList()
    }

    private fun extractKotlinParameters(parameterList: SyntaxNode): List<ParameterInfo> {
      return parameterList.children()
        .filter { it.type == KtNodeTypes.VALUE_PARAMETER }
        .map { param ->
          val nameNode = param.findFirstChild { it.type == KtTokens.IDENTIFIER }
          val typeNode = param.findFirstChild { it.type == KtNodeTypes.TYPE_REFERENCE }
          // Position of `=` among the children, or the child count when there is none, so the next
          // search matches nothing; e.g. if `=` is child 5 and child 6 is whitespace, child 7
          // becomes the default.
          val eqIndex = (param.findFirstChild { it.type == KtTokens.EQ }
            ?.let { param.children().indexOf(it) } ?: param.children().toList().size)
          // Only the first non-whitespace node after `=` is taken as the default value.
          val defaultValueNode = param
            .findFirstChild { it.type != KtTokens.WHITE_SPACE && param.children().indexOf(it) > eqIndex }

          val name = nameNode?.getTextAsStr()
          val type = typeNode?.getTextAsStr()
          val defaultValue = defaultValueNode?.getTextAsStr()
          // Variadic is detected in the parameter's text, and only when `vararg` is followed by a
          // single space.
          val isVariadic = param.getTextAsStr().contains("vararg ")

          ParameterInfo(
            name = name,
            type = type,
            defaultValue = defaultValue,
            isVariadic = isVariadic
          )
        }.toList()
    }

    private fun extractPythonParameters(parameterList: SyntaxNode): List<ParameterInfo> {
      // Only named parameters are accepted; other child kinds in the list are dropped.
      val parameterTypes = setOf(PyElementTypes.NAMED_PARAMETER)
      val typeAnnotationTypes = setOf(
        PyElementTypes.REFERENCE_EXPRESSION,
        PyElementTypes.SUBSCRIPTION_EXPRESSION,
        PyElementTypes.BINARY_EXPRESSION,
      )

      // A bare '*' separator has no name, so it is no parameter.
      return parameterList.children()
        .filter { it.type in parameterTypes && it.findFirstChild { child -> child.type == PyTokenTypes.IDENTIFIER } != null }
        .map { param ->
          val nameNode = param.findFirstChild { it.type == PyTokenTypes.IDENTIFIER }
          // When the parameter has '=', its last child is the default value
          val defaultValueNode = param
            .children().any { it.type == PyTokenTypes.EQ }
            .let { param.takeIf { _ -> it } }?.lastChild()
          // Only reference, subscription and binary expressions count as types, so `int`,
          // `List[int]` and `int | None` are read, while any other annotation form gives a null
          // type.
          val typeAnnotation = param.findFirstChild { it.type == PyElementTypes.ANNOTATION }
            ?.findFirstChild { it.type in typeAnnotationTypes }

          val name = nameNode?.getTextAsStr()
          val type = typeAnnotation?.getTextAsStr()
          val defaultValue = defaultValueNode?.getTextAsStr()
          // Both `*args` (MULT) and `**kwargs` (EXP) count as variadic.
          val isVariadic = param.children().any { it.type == PyTokenTypes.MULT || it.type == PyTokenTypes.EXP }

          ParameterInfo(
            name = name,
            type = type,
            defaultValue = defaultValue,
            isVariadic = isVariadic
          )
        }.toList()
    }

    private fun extractJavaScriptParameters(parameterList: SyntaxNode): List<ParameterInfo> {
      return parameterList.children()
        .filter { it.type == JSElementTypes.FORMAL_PARAMETER || it.type == TypeScriptStubElementTypes.TYPESCRIPT_PARAMETER }
        .mapNotNull { param ->
          val nameNode = param.findFirstChild { it.type == JSTokenTypes.IDENTIFIER } ?: return@mapNotNull null
          // Same scheme as in the Kotlin extractor: the child count stands in when there is no
          // `=`, so no default is found.
          val eqIndex = param
            .findFirstChild { it.type == JSTokenTypes.EQ }
            ?.let { param.children().indexOf(it) } ?: param.children().toList().size
          val defaultValueNode = param.children()
            .firstOrNull { it.type != JSTokenTypes.WHITE_SPACE && param.children().indexOf(it) > eqIndex }

          val name = nameNode.getTextAsStr()
          val defaultValue = defaultValueNode?.getTextAsStr()
          val isVariadic = param.children().any { it.type == JSTokenTypes.DOT_DOT_DOT }

          ParameterInfo(
            name = name,
            type = null,
            defaultValue = defaultValue,
            isVariadic = isVariadic
          )
        }.toList()
    }
  }
}
