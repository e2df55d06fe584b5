/*
 * Collects Swift symbols by supplying Swift-specific rules to CommonSymbolCollector: which syntax
 * nodes are identifiers, which are ignored, which declaration kinds count as symbols and what each
 * kind is called. The SymbolType enum is the single table that maps parser element types to kind
 * names, and both matchedTypes and nodeTypeToStr derive from it. Code blocks form a separate
 * ignore set.
 */
package ai.grazie.code.indexing.lang.swift.impl

import ai.grazie.code.features.common.resolve.CommonSymbolCollector
import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.insight.psi.elementTypeIn
import ai.grazie.code.insight.psi.fleet.SyntaxNodeProvider
import ai.grazie.code.files.model.DocumentProvider

import fleet.com.intellij.psi.tree.IElementType
import fleet.com.intellij.psi.tree.TokenSet
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.swift.SwiftParserTypes

import java.util.Objects

class SwiftSymbolCollector<Path : Any>(
    languageProvider: LanguageProvider<Path>,
    documentProvider: DocumentProvider<Path, *>,
    syntaxNodeProvider: SyntaxNodeProvider<Path>,
) : CommonSymbolCollector<Path>(languageProvider, documentProvider, syntaxNodeProvider) {
    override val language: Language = Language.swift

    override fun isIdentifier(node: SyntaxNode): Boolean =
        node.type == SwiftParserTypes.IDENTIFIER

    override fun isIgnored(node: SyntaxNode): Boolean =
        elementTypeIn(node, codeBlocks)

    override fun matches(node: SyntaxNode): Boolean =
        elementTypeIn(node, matchedTypes)

    /**
     * Does a linear scan of the enum. A FUNCTION_DECLARATION node type yields FUNCTION,
     * TYPE_ALIAS_DECLARATION yields TYPE_ALIAS, and any type outside the enum yields null.
     */
    override fun nodeTypeToStr(nodeType: IElementType): String? =
        SymbolType.entries.firstOrNull { it.nodeType == nodeType }?.name

    /**
     * Each entry resolves its parser type when the enum is initialized. requireNonNull throws
     * NullPointerException with the given message if a parser type field is null, so the first use
     * of SymbolType fails.
     */
    enum class SymbolType(val nodeType: IElementType) {
        CLASS(Objects.requireNonNull(SwiftParserTypes.CLASS_DECLARATION, "CLASS_DECLARATION must not be null")),
        STRUCT(Objects.requireNonNull(SwiftParserTypes.STRUCT_DECLARATION, "STRUCT_DECLARATION must not be null")),
        ENUM(Objects.requireNonNull(SwiftParserTypes.ENUM_DECLARATION, "ENUM_DECLARATION must not be null")),
        PROTOCOL(Objects.requireNonNull(SwiftParserTypes.PROTOCOL_DECLARATION, "PROTOCOL_DECLARATION must not be null")),
        ACTOR(Objects.requireNonNull(SwiftParserTypes.ACTOR_DECLARATION, "ACTOR_DECLARATION must not be null")),
        TYPE_ALIAS(Objects.requireNonNull(SwiftParserTypes.TYPE_ALIAS_DECLARATION, "TYPE_ALIAS_DECLARATION must not be null")),
        FUNCTION(Objects.requireNonNull(SwiftParserTypes.FUNCTION_DECLARATION, "FUNCTION_DECLARATION must not be null")),
    }

    /**
     * Built from every SymbolType entry, so adding an entry extends both matches and
     * nodeTypeToStr.
     */
    override val matchedTypes: TokenSet = TokenSet.create(*SymbolType.entries.map { it.nodeType }.toTypedArray())
    private val codeBlocks = TokenSet.create(SwiftParserTypes.CODE_BLOCK, SwiftParserTypes.LAZY_CODE_BLOCK)
}
