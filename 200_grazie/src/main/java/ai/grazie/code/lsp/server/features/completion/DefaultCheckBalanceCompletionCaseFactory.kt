/*
 * Builds a DefaultCheckBalanceCompletionCase for one document. A fresh parser parses the full
 * content, and the leaf at the cursor, that parser and balancePairs are handed to the case.
 */
package ai.grazie.code.lsp.server.features.completion

import ai.grazie.code.insight.psi.findLeaf

import fleet.com.intellij.psi.FleetPsiParser
import fleet.com.jetbrains.lang.parsing.builder.parse2

public class DefaultCheckBalanceCompletionCaseFactory(
    private val parserFactory: () -> FleetPsiParser,
    private val balancePairs: Map<Any, Any>,
) : CompletionCaseFactory {
    override fun createCompletionCase(originalContent: CharSequence, offset: Long): CompletionCase {
        val parser = parserFactory()
        val node = parse2(
            parser,
            originalContent
        )
        // The assertion throws when no leaf is found at the offset.
        val tokenNode = node.findLeaf(offset.toInt())!!

        return DefaultCheckBalanceCompletionCase(
            originalContent,
            tokenNode,
            offset,
            parser,
            balancePairs
        )
    }
}
