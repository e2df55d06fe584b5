// Stands in for the IDE platform's parser: a language's parser definition, here the syntax table
// that the generic stand-in parser reads.
package fleet.com.intellij.lang

import fleet.com.intellij.lexer.Lexer
import fleet.com.intellij.psi.tree.IElementType
import fleet.com.jetbrains.lang.parsing.builder.StandInLexer
import fleet.com.jetbrains.lang.parsing.builder.SyntaxTable

open class ParserDefinition(val table: SyntaxTable) {
    val fileNodeType: IElementType get() = table.file

    open fun createLexer(): Lexer = StandInLexer(table)
}
