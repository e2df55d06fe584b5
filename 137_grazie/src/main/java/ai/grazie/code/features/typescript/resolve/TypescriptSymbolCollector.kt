/*
 * Sets up the common symbol collector for TypeScript. The nodes it matches come from the symbols
 * passed to the constructor, and package and import statements and block statements are ignored.
 * SymbolType maps each kind to its node type and back by name. bindTo makes a collector with the
 * same providers and a different set of symbols.
 */
package ai.grazie.code.features.typescript.resolve

import ai.grazie.code.features.common.resolve.CommonSymbolCollector
import ai.grazie.code.features.common.resolve.plus
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.insight.psi.fleet.SyntaxNodeProvider

import fleet.com.intellij.javascript.TxPsiParser
import fleet.com.intellij.lang.javascript.JSElementTypes
import fleet.com.intellij.lang.javascript.JSExtendedLanguagesTokenSetProvider
import fleet.com.intellij.lang.javascript.JSTokenTypes
import fleet.com.intellij.lang.typescript.TypeScriptStubElementTypes
import fleet.com.intellij.psi.FleetPsiParser
import fleet.com.intellij.psi.tree.IElementType
import fleet.com.intellij.psi.tree.TokenSet

class TypescriptSymbolCollector<Path>(
    private val languageProvider: LanguageProvider<Path>,
    private val documentProvider: DocumentProvider<Path, *>,
    private val syntaxNodeProvider: SyntaxNodeProvider<Path>? = null,
    symbols: Set<SymbolType> = SymbolType.values().toSet(),
) : CommonSymbolCollector<Path>(languageProvider, documentProvider, syntaxNodeProvider) {

    override val language: Language = Language.typeScript

    override val identifierType: IElementType = JSTokenTypes.IDENTIFIER

    override val ignoredTypes: TokenSet = plus(
        JSExtendedLanguagesTokenSetProvider.BLOCK_STATEMENTS,
        setOf(
            JSElementTypes.PACKAGE_STATEMENT,
            JSElementTypes.IMPORT_STATEMENT
        )
    )

    /**
     * For example, symbols {CLASS, FIELD} give a set holding TYPESCRIPT_CLASS and
     * TYPESCRIPT_FIELD. An empty set gives an empty token set, and the default covers all five
     * kinds.
     */
    override val matchedTypes: TokenSet = TokenSet.create(*symbols.map { it.nodeType }.toTypedArray())

    /**
     * Each call returns a new parser, unlike the single parser field kept by the local resolver.
     */
    override suspend fun createParser(): FleetPsiParser = TxPsiParser()

    /**
     * Searches all enum values, not only the bound symbols. TYPESCRIPT_PARAMETER gives
     * "PARAMETER", and a node type outside the enum gives null.
     */
    override fun nodeTypeToStr(nodeType: IElementType): String? {
        return SymbolType.values().firstOrNull { it.nodeType == nodeType }?.name
    }

    /**
     * The lookup is an exact, case-sensitive match on the enum name, so "CLASS" resolves but
     * "class" returns null.
     */
    fun typeStrToSymbolType(type: String): SymbolType? {
        return SymbolType.values().firstOrNull { it.name == type }
    }

    /**
     * Returns a new collector and leaves this one unchanged, so narrowing to a subset needs no
     * rebuilt providers.
     */
    fun bindTo(typesToCollect: Set<SymbolType>): TypescriptSymbolCollector<Path> {
        return TypescriptSymbolCollector(languageProvider, documentProvider, syntaxNodeProvider, typesToCollect)
    }

    enum class SymbolType(val nodeType: IElementType) {
        CLASS(JSElementTypes.TYPESCRIPT_CLASS),
        FUNCTION(JSElementTypes.TYPESCRIPT_FUNCTION),
        PARAMETER(TypeScriptStubElementTypes.TYPESCRIPT_PARAMETER),
        PROPERTY(JSElementTypes.PROPERTY),
        FIELD(TypeScriptStubElementTypes.TYPESCRIPT_FIELD)
    }
}
