/*
 * Fills in the Go parts of the shared caching symbol collector. It supplies the language tag that
 * isApplicable compares against, a Go parser used only when the cache has no tree for the path,
 * and the node tests. Import, package-clause and block nodes are rejected, and every other visited
 * field, function, type-spec, method or method-spec node yields its first IDENTIFIER child's text
 * and offset.
 */
package ai.grazie.code.ml.fuzzy.resolve.dataset.utils

import ai.grazie.code.files.model.Language
import ai.grazie.code.insight.psi.Parser
import ai.grazie.code.insight.psi.elementTypeIn
import ai.grazie.code.insight.psi.fleet.asParser
import fleet.com.goide.GoPsiParser
import fleet.com.goide.GoTypes
import fleet.com.intellij.psi.tree.TokenSet
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import java.nio.file.Path

class CachingGoSymbolCollector(fileToAstCache: Map<Path, SyntaxNode>) : CachingCommonSymbolCollector(fileToAstCache) {

    override val language: Language = Language.go

    override val parser: Parser = GoPsiParser().asParser()

    override fun isIdentifier(node: SyntaxNode): Boolean = node.type == GoTypes.IDENTIFIER

    override fun matches(node: SyntaxNode): Boolean = node.elementTypeIn(matchedTypes)

    /**
     * No visibility test is made here, so unexported lower-case Go names are collected too.
     */
    override fun nodeFilter(node: SyntaxNode): Boolean = when {
        node.elementTypeIn(ignoredTypes) -> false
        else -> true
    }

    companion object {
        /**
         * In these types we don't search symbols
         */
        private val ignoredTypes = TokenSet.create(
            GoTypes.IMPORT_DECLARATION,
            GoTypes.PACKAGE_CLAUSE,
            GoTypes.BLOCK,
        )

        private val matchedTypes = TokenSet.create(
            GoTypes.FIELD_DEFINITION,
            GoTypes.FUNCTION_DECLARATION,
            GoTypes.SPEC_TYPE,
            GoTypes.METHOD_DECLARATION,
            GoTypes.METHOD_SPEC,
        )
    }
}
