/*
 * Uses the default C++ parser for everything except the lexer, which is replaced with the dialect
 * lexer that splits `>`-compound tokens.
 */
package ai.grazie.code.indexing.lang.cpp.impl

import com.obdeza.CppFleetDefaultParser

import fleet.com.intellij.lexer.Lexer
import fleet.com.intellij.psi.FleetPsiParser
import fleet.com.jetbrains.cidr.lang.CLanguageKind

internal class CppDialectParser(languageKind: CLanguageKind): FleetPsiParser by CppFleetDefaultParser() {
    override val lexer: Lexer = CppDialectLexer(languageKind)
}
