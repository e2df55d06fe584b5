/*
 * Turns the syntax node of a call's argument list into one ArgumentInfo per argument, holding the
 * argument's identifiers joined by spaces and, for Kotlin, the name of a named argument. Java and
 * Python drop parenthesis, comma and whitespace children and treat every remaining child as an
 * argument, while Kotlin keeps only VALUE_ARGUMENT children. Any other language gives an empty
 * list.
 */
package ai.grazie.code.ml.fuzzy.resolve.utils

import ai.grazie.code.files.model.Language
import fleet.com.intellij.psi.java.JavaTokenType
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.children
import fleet.com.jetbrains.lang.syntax.descendants
import fleet.com.jetbrains.lang.syntax.findFirstChild
import fleet.com.jetbrains.python.PyTokenTypes
import fleet.org.jetbrains.kotlin.KtNodeTypes
import fleet.org.jetbrains.kotlin.lexer.KtTokens

object ArgumentsInfoExtractor {
    fun extract(argumentList: SyntaxNode, language: Language): List<ArgumentInfo> {
        return when (language) {
            Language.java -> {
                val spaceAndStructureTokens = setOf(
                    JavaTokenType.LPARENTH,
                    JavaTokenType.RPARENTH,
                    JavaTokenType.COMMA,
                    JavaTokenType.WHITE_SPACE,
                )
                // Example: for `(a.b, 1)` the first argument yields ArgumentInfo("a b", null) and
                // the literal yields ArgumentInfo(null, null), since it holds no identifier.
                argumentList.children().filter { it.type !in spaceAndStructureTokens }.map { arg ->
                    val text = arg.descendants()
                        .filter { it.type == JavaTokenType.IDENTIFIER }
                        .joinToString(" ") { it.text }
                    // An argument without identifiers, such as a literal, gets null text rather
                    // than an empty string.
                    ArgumentInfo(text.ifEmpty { null }, null)
                }.toList()
            }

            Language.kotlin -> {
                // Identifiers are gathered from the whole argument, name included, so for `x = y`
                // the text is "x y" while the name is "x".
                argumentList.children().filter { it.type == KtNodeTypes.VALUE_ARGUMENT }.map { arg ->
                    val text = arg.descendants()
                        .filter { it.type == KtTokens.IDENTIFIER }
                        .joinToString(" ") { it.text }

                    // Name of a named argument (`name = value`), if present
                    val name = arg.findFirstChild { it.type == KtNodeTypes.VALUE_ARGUMENT_NAME }
                        ?.findFirstChild { it.type == KtTokens.IDENTIFIER }?.text
                        ?.toString()
                    ArgumentInfo(text.ifEmpty { null }, name)
                }.toList()
            }

            Language.python -> {
                val spaceAndStructureTokens = setOf(
                    PyTokenTypes.LPAR,
                    PyTokenTypes.RPAR,
                    PyTokenTypes.COMMA,
                    PyTokenTypes.SPACE,
                )
                // The name stays null for every Python argument, keyword arguments included.
                argumentList.children()
                    .filter { it.type !in spaceAndStructureTokens }
                    .map { arg ->
                        val text = arg.descendants()
                            .filter { it.type == PyTokenTypes.IDENTIFIER }
                            .joinToString(" ") { it.text }
                        ArgumentInfo(text.ifEmpty { null }, null)
                    }.toList()
            }

            else -> emptyList()
        }
    }
}
