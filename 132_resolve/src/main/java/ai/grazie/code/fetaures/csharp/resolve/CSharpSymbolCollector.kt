/*
 * Adapts the shared symbol collector to C# syntax trees by supplying the identifier token type,
 * skipping using directives and matching only the declaration node types picked through symbols.
 * SymbolType maps node types to names and back.
 */
package ai.grazie.code.fetaures.csharp.resolve

import ai.grazie.code.features.common.resolve.CommonSymbolCollector
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.insight.psi.fleet.SyntaxNodeProvider

import fleet.com.intellij.psi.tree.IElementType
import fleet.com.intellij.psi.tree.TokenSet
import fleet.com.jetbrains.csharp.parser.CSharpTokenType
import fleet.com.jetbrains.csharp.parser.CsIdRoleNode
import fleet.com.jetbrains.csharp.parser.CsNode
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.findFirstChild

class CSharpSymbolCollector<Path>(
    languageProvider: LanguageProvider<Path>,
    documentProvider: DocumentProvider<Path, *>,
    syntaxNodeProvider: SyntaxNodeProvider<Path>,
    symbols: Set<SymbolType> = SymbolType.values().toSet(),
) : CommonSymbolCollector<Path>(languageProvider, documentProvider, syntaxNodeProvider) {
    override val language: Language = Language.CSharp
    override val identifierType: IElementType = CSharpTokenType.IDENTIFIER
    override val ignoredTypes: TokenSet = TokenSet.create(CsNode.USING_DIRECTIVE)

    /**
     * By default symbols holds all four SymbolType values; passing a subset narrows which
     * declarations match.
     */
    override val matchedTypes: TokenSet = TokenSet.create(*symbols.map { it.nodeType }.toTypedArray())

    /**
     * Searches every SymbolType, not only the selected ones, so it returns null only for node
     * types outside the enum.
     */
    override fun nodeTypeToStr(nodeType: IElementType) = SymbolType.values().firstOrNull { it.nodeType == nodeType }?.name
    /**
     * Inverse of nodeTypeToStr; the name match is exact and case-sensitive, and unknown names give
     * null.
     */
    fun typeStrToSymbolType(type: String) = SymbolType.values().find { it.name == type }
    /**
     * Gives null when no CsIdRoleNode child exists or that child has no IDENTIFIER token.
     */
    override fun getIdentifierNode(node: SyntaxNode): SyntaxNode? =
        node.findFirstChild { it.type is CsIdRoleNode }?.findFirstChild(identifierType)

    enum class SymbolType(val nodeType: IElementType) {
        CLASS(CsNode.CLASS_DECLARATION),
        METHOD(CsNode.METHOD_DECLARATION),
        CONSTRUCTOR(CsNode.CTOR_DECLARATION),
        PROPERTY(CsNode.PROPERTY_DECLARATION),
    }
}
