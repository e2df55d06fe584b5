// Stands in for the IDE platform's syntax library: the builder a language parser fills, here by
// running the generic stand-in tree builder with the language's syntax table.
package com.intellij.platform.syntax.parser

import com.intellij.platform.syntax.CancellationProvider
import fleet.com.intellij.lexer.Lexer
import fleet.com.jetbrains.lang.parsing.builder.StandInTreeBuilder
import fleet.com.jetbrains.lang.parsing.builder.SyntaxTable
import fleet.com.jetbrains.lang.syntax.SyntaxNode

class SyntaxTreeBuilder(val text: CharSequence, private val lexer: Lexer, private val cancellation: CancellationProvider?) {
    var tree: SyntaxNode? = null
        private set

    fun build(table: SyntaxTable) {
        tree = StandInTreeBuilder(table, text) { cancellation?.checkCancelled() }.build(lexer)
    }
}
