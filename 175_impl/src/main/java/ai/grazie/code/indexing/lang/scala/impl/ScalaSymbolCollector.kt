/*
 * Tells the shared CommonSymbolCollector which Scala syntax nodes matter. Identifier tokens give
 * names, BLOCK nodes are flagged as ignored, and the definition kinds listed in SymbolType are
 * matched and named. Both matchedTypes and nodeTypeToStr come from SymbolType, so the node types
 * that match and the names they report stay in step.
 */
package ai.grazie.code.indexing.lang.scala.impl

import ai.grazie.code.features.common.resolve.CommonSymbolCollector
import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.insight.psi.elementTypeIn
import ai.grazie.code.insight.psi.fleet.SyntaxNodeProvider
import ai.grazie.code.files.model.DocumentProvider
import fleet.com.intellij.psi.tree.IElementType
import fleet.com.intellij.psi.tree.TokenSet
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.org.jetbrains.plugins.scala.lang.lexer.ScalaTokenTypes
import fleet.org.jetbrains.plugins.scala.lang.parser.ScalaElementType

class ScalaSymbolCollector<Path>(
    languageProvider: LanguageProvider<Path>,
    documentProvider: DocumentProvider<Path, *>,
    syntaxNodeProvider: SyntaxNodeProvider<Path>,
) : CommonSymbolCollector<Path>(languageProvider, documentProvider, syntaxNodeProvider) {

    /**
     * Fixes this collector to Language.scala, the same key the parser map in
     * createScalaSymbolCollector uses.
     */
    override val language: Language = Language.scala

    // Node types of all symbol kinds that are collected
    override val matchedTypes: TokenSet = TokenSet.create(*SymbolType.entries.map { it.nodeType }.toTypedArray())

    /**
     * Only tIDENTIFIER tokens count as identifiers; every other token type returns false.
     */
    override fun isIdentifier(node: SyntaxNode): Boolean {
        return node.type == ScalaTokenTypes.tIDENTIFIER
    }

    /**
     * Only ScalaElementType.BLOCK() nodes are reported as ignored; every other node type returns
     * false.
     */
    override fun isIgnored(node: SyntaxNode): Boolean {
        return node.type == ScalaElementType.BLOCK()
    }

    override fun matches(node: SyntaxNode): Boolean {
        return node.elementTypeIn(matchedTypes)
    }

    /**
     * Scans SymbolType in declaration order and returns the first entry whose node type matches.
     * For example, FUNCTION_DECLARATION gives "ABSTRACT_FUNCTION". Types not listed give null.
     */
    override fun nodeTypeToStr(nodeType: IElementType): String? {
        return SymbolType.entries.firstOrNull { it.nodeType == nodeType }?.name
    }

    /**
     * Each entry feeds both matchedTypes and nodeTypeToStr. Adding one makes its node type
     * collected, and renaming one changes the emitted type string.
     */
    enum class SymbolType(val nodeType: IElementType) {
        CLASS(ScalaElementType.ClassDefinition()),
        OBJECT(ScalaElementType.ObjectDefinition()),
        TRAIT(ScalaElementType.TraitDefinition()),
        ENUM(ScalaElementType.EnumDefinition()),
        GIVEN(ScalaElementType.GivenDefinition()),
        /**
         * Matches the TYPE_DEFINITION node but is reported as TYPE_ALIAS.
         */
        TYPE_ALIAS(ScalaElementType.TYPE_DEFINITION()),
        FUNCTION(ScalaElementType.FUNCTION_DEFINITION()),
        /**
         * Uses the FUNCTION_DECLARATION node, which is separate from FUNCTION_DEFINITION, so these
         * nodes are reported as ABSTRACT_FUNCTION rather than FUNCTION.
         */
        ABSTRACT_FUNCTION(ScalaElementType.FUNCTION_DECLARATION()),
        GIVEN_ALIAS(ScalaElementType.GIVEN_ALIAS_DEFINITION()),
    }
}
