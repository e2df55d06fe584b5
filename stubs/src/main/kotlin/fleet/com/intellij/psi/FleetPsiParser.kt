// Stands in for the IDE platform's parser: the parser of one language (see parsing.builder.parse).
package fleet.com.intellij.psi

import fleet.com.intellij.lang.ParserDefinition
import fleet.com.intellij.lang.PsiBuilder
import fleet.com.intellij.lexer.Lexer

interface FleetPsiParser {
    val definition: ParserDefinition
    val lexer: Lexer

    /** Lets a parser prepare the builder before the tree is built. */
    fun wrap(builder: PsiBuilder): PsiBuilder = builder
}

open class DefaultPsiParser(override val definition: ParserDefinition) : FleetPsiParser {
    override val lexer: Lexer get() = definition.createLexer()
}
