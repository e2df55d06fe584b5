/*
 * Supplies the Go-specific node tests and kind names that CommonSymbolCollector uses to collect
 * declared symbols. isIdentifier, isIgnored and matches classify nodes by element type.
 * nodeTypeToStr turns a matched node's type into a SymbolType name.
 */
package ai.grazie.code.features.go.resolve

import ai.grazie.code.features.common.resolve.CommonSymbolCollector
import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.insight.psi.elementTypeIn
import ai.grazie.code.insight.psi.fleet.SyntaxNodeProvider
import ai.grazie.code.files.model.DocumentProvider

import fleet.com.goide.GoTypes
import fleet.com.intellij.psi.tree.IElementType
import fleet.com.intellij.psi.tree.TokenSet
import fleet.com.jetbrains.lang.syntax.SyntaxNode

public class GoSymbolCollector<Path : Any>(
    languageProvider: LanguageProvider<Path>,
    documentProvider: DocumentProvider<Path, *>,
    syntaxNodeProvider: SyntaxNodeProvider<Path>
) : CommonSymbolCollector<Path>(languageProvider, documentProvider, syntaxNodeProvider) {
    override val language: Language = Language.go

    companion object {
        /**
         * Imports, the package clause and blocks are the node types reported as ignored through
         * isIgnored.
         */
        private val ignoredTypes: TokenSet = TokenSet.create(
            GoTypes.IMPORT_DECLARATION,
            GoTypes.PACKAGE_CLAUSE,
            GoTypes.BLOCK
        )

        /**
         * Five declaration kinds match, and METHOD_SPEC is the only one of them without a
         * SymbolType entry.
         */
        private val matchedTypes: TokenSet = TokenSet.create(
            GoTypes.FIELD_DEFINITION,
            GoTypes.FUNCTION_DECLARATION,
            GoTypes.SPEC_TYPE,
            GoTypes.METHOD_DECLARATION,
            GoTypes.METHOD_SPEC
        )
    }

    override fun isIdentifier(node: SyntaxNode): Boolean = node.type == GoTypes.IDENTIFIER
    override fun isIgnored(node: SyntaxNode): Boolean = node.elementTypeIn(Companion.ignoredTypes)
    override fun matches(node: SyntaxNode): Boolean = node.elementTypeIn(Companion.matchedTypes)
    /**
     * This searches the enum in declaration order. For example, FUNCTION_DECLARATION gives
     * "FUNCTION", while METHOD_SPEC or any other type not in SymbolType gives null.
     */
    override fun nodeTypeToStr(nodeType: IElementType): String? = SymbolType.entries.find { it.nodeType == nodeType }?.name

    /** The kinds stored with the symbols; interface method specs have none. */
    enum class SymbolType(val nodeType: IElementType) {
        TYPE(GoTypes.SPEC_TYPE),
        METHOD(GoTypes.METHOD_DECLARATION),
        FUNCTION(GoTypes.FUNCTION_DECLARATION),
        FIELD(GoTypes.FIELD_DEFINITION),
    }
}
