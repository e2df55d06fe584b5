package ai.grazie.code.insight.psi.fleet

import ai.grazie.code.insight.psi.Parser
import com.intellij.platform.syntax.SyntaxLanguage
import com.intellij.platform.syntax.tree.SyntaxTree
import fleet.com.intellij.psi.FleetPsiParser
import fleet.com.jetbrains.lang.parsing.builder.parse
import fleet.com.jetbrains.lang.syntax.SyntaxNode

/** A [Parser] over a Fleet parser; a cancelled provider stops it before it starts. */
fun FleetPsiParser.asParser(): Parser = Parser { text, cancellationProvider ->
    cancellationProvider?.checkCancelled()
    parse(text)
}

/** The tree as Fleet syntax nodes of [language]; the platform tree already holds such nodes. */
fun SyntaxTree.asFleetSyntaxNode(language: () -> SyntaxLanguage): SyntaxNode = root
