/*
 * Turns the syntax node of a call's argument list into one record per argument. Each record holds
 * the argument's identifier tokens, joined by single spaces, and the argument's name where the
 * language marks one. The companion's build chooses rules by language. Java, Python, JavaScript
 * and TypeScript keep every child that is not a parenthesis, comma or layout token. Kotlin keeps
 * only VALUE_ARGUMENT children. Any other language gives an empty list.
 */
package ai.grazie.code.ml.fuzzy.resolve.utils

import ai.grazie.code.files.model.Language
import ai.grazie.code.insight.psi.getTextAsStr
import com.intellij.java.syntax.element.JavaSyntaxTokenType
import com.intellij.platform.syntax.element.SyntaxTokenTypes
import fleet.com.intellij.lang.javascript.JSTokenTypes
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.children
import fleet.com.jetbrains.lang.syntax.descendants
import fleet.com.jetbrains.lang.syntax.findFirstChild
import fleet.com.jetbrains.python.syntax.element.PyElementTypes
import fleet.com.jetbrains.python.syntax.element.PyTokenTypes
import fleet.org.jetbrains.kotlin.kmp.lexer.KtTokens
import fleet.org.jetbrains.kotlin.kmp.parser.KtNodeTypes
import kotlinx.serialization.Serializable

@Serializable
data class ArgumentInfo(val identifiers: String?, val name: String?) {
  companion object {
    /**
     * Entries keep the order of the children. An argument `x + y` gives identifiers "x y", and an
     * argument with no identifier, such as `42`, gives null through ifEmpty.
     */
    fun build(argumentList: SyntaxNode, language: Language): List<ArgumentInfo> = when (language) {
      Language.java -> {
        // Each child whose type is outside this set becomes one entry.
        val whitespace = setOf(JavaSyntaxTokenType.LPARENTH, JavaSyntaxTokenType.RPARENTH, JavaSyntaxTokenType.COMMA,
                               SyntaxTokenTypes.WHITE_SPACE)
        argumentList.children().asSequence().filter { it.type !in whitespace }.map { arg ->
          ArgumentInfo(identifiers = arg.descendants().asSequence().filter { it.type == JavaSyntaxTokenType.IDENTIFIER }
            .joinToString(" ") { it.text }.ifEmpty { null }, name = null)
        }.toList()
      }
      Language.kotlin -> {
        // Kotlin selects argument nodes directly, so it needs no separator set. For `f(x = y)` the
        // name is "x" and the identifiers are "x y", because the name's identifier is also a
        // descendant.
        argumentList.children().asSequence().filter { it.type == KtNodeTypes.VALUE_ARGUMENT }.map { arg ->
          ArgumentInfo(identifiers = arg.descendants().asSequence().filter { it.type == KtTokens.IDENTIFIER }
            .joinToString(" ") { it.text }.ifEmpty { null },
                       name = arg.findFirstChild { it.type == KtNodeTypes.VALUE_ARGUMENT_NAME }
                         ?.findFirstChild { it.type == KtTokens.IDENTIFIER }
                         ?.getTextAsStr())
        }.toList()
      }
      Language.python -> {
        // Line breaks, tabs, end-of-line comments and docstrings are dropped as well, so these
        // tokens in a multi-line call add no entries.
        val whitespace = setOf(PyTokenTypes.LPAR, PyTokenTypes.RPAR, PyTokenTypes.COMMA,
                               PyTokenTypes.SPACE, PyTokenTypes.LINE_BREAK, PyTokenTypes.TAB,
                               PyTokenTypes.END_OF_LINE_COMMENT, PyTokenTypes.DOCSTRING)
        // Only keyword arguments carry a name
        argumentList.children().asSequence().filter { it.type !in whitespace }.map { arg ->
          ArgumentInfo(identifiers = arg.descendants().asSequence().filter { it.type == PyTokenTypes.IDENTIFIER }
            .joinToString(" ") { it.text }.ifEmpty { null },
                       name = if (arg.type == PyElementTypes.KEYWORD_ARGUMENT_EXPRESSION) {
                         // The first identifier child of a keyword argument is the keyword, so
                         // `k=v` gives the name "k" and the identifiers "k v".
                         arg.findFirstChild { it.type == PyTokenTypes.IDENTIFIER }?.getTextAsStr()
                       }
                       else null)
        }.toList()
      }
      Language.javaScript, Language.typeScript -> {
        // JavaScript and TypeScript share one rule and, like Java, never set a name.
        val whitespace = setOf(JSTokenTypes.LPAR, JSTokenTypes.RPAR, JSTokenTypes.COMMA, JSTokenTypes.WHITE_SPACE)
        argumentList.children().asSequence().filter { it.type !in whitespace }.map { arg ->
          ArgumentInfo(identifiers = arg.descendants().filter { it.type == JSTokenTypes.IDENTIFIER }
            .joinToString(" ") { it.text }.ifEmpty { null }, name = null)
        }.toList()
      }
      else -> emptyList()
    }
  }
}
