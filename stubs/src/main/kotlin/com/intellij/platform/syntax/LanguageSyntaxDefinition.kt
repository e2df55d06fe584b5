// Stands in for the IDE platform's syntax library: what a language offers to parse it.
package com.intellij.platform.syntax

import com.intellij.platform.syntax.parser.SyntaxTreeBuilder
import fleet.com.intellij.lexer.Lexer
import fleet.com.jetbrains.lang.parsing.builder.StandInLexer
import fleet.com.jetbrains.lang.parsing.builder.SyntaxTable

open class LanguageSyntaxDefinition(private val table: SyntaxTable, language: SyntaxLanguage) {
    val language: SyntaxLanguage = language
        @JvmName("language") get

    fun getLanguage(): SyntaxLanguage = language

    open fun createLexer(): Lexer = StandInLexer(table)

    open fun parse(builder: SyntaxTreeBuilder) = builder.build(table)
}
