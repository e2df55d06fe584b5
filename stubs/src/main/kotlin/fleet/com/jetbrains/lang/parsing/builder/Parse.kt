// Stands in for the IDE platform's parsers: parses a text with a language's parser into a syntax tree.
package fleet.com.jetbrains.lang.parsing.builder

import fleet.com.intellij.lang.PsiBuilder
import fleet.com.intellij.psi.FleetPsiParser
import fleet.com.jetbrains.lang.syntax.SyntaxNode

infix fun FleetPsiParser.parse(chars: CharSequence): SyntaxNode {
    val builder = wrap(PsiBuilder(chars, lexer))
    return StandInTreeBuilder(definition.table, chars).build(builder.lexer)
}

@JvmName("parse2With")
fun FleetPsiParser.parse2(chars: CharSequence): SyntaxNode = parse(chars)

fun parse2(parser: FleetPsiParser, chars: CharSequence): SyntaxNode = parser.parse(chars)
