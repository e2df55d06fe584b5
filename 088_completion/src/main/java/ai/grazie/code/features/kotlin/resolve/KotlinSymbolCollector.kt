/*
 * Adapts `CommonSymbolCollector` to Kotlin by naming the identifier token, the node types to
 * ignore, and the node types to collect. The collected types come from the `symbols` chosen at
 * construction. `SymbolType` maps between Kotlin node types and symbol names in both directions.
 * `bindTo` makes a narrower collector over the same providers.
 */
package ai.grazie.code.features.kotlin.resolve

import ai.grazie.code.features.common.resolve.CommonSymbolCollector
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.insight.psi.fleet.SyntaxNodeProvider

import fleet.com.intellij.psi.FleetPsiParser
import fleet.com.intellij.psi.tree.IElementType
import fleet.com.intellij.psi.tree.TokenSet
import fleet.org.jetbrains.kotlin.KotlinPsiParser
import fleet.org.jetbrains.kotlin.KtNodeTypes
import fleet.org.jetbrains.kotlin.lexer.KtTokens

/** The classes, objects, functions, constructors and properties that Kotlin files declare outside function bodies. */
class KotlinSymbolCollector<Path>(
    private val languageProvider: LanguageProvider<Path>,
    private val documentProvider: DocumentProvider<Path, *>,
    private val syntaxNodeProvider: SyntaxNodeProvider<Path>? = null,
    symbols: Set<SymbolType> = SymbolType.entries.toSet(),
) : CommonSymbolCollector<Path>(languageProvider, documentProvider, syntaxNodeProvider) {
    override val language: Language = Language.kotlin
    override val identifierType: IElementType = KtTokens.IDENTIFIER
    /**
     * Ignoring `BLOCK` keeps declarations inside function bodies out of the result. Package and
     * import nodes are ignored as well.
     */
    override val ignoredTypes: TokenSet = TokenSet.create(KtNodeTypes.PACKAGE_DIRECTIVE, KtNodeTypes.IMPORT_LIST, KtNodeTypes.BLOCK)
    /**
     * Built from `symbols`; an empty set gives an empty `TokenSet`, so nothing is matched.
     */
    override val matchedTypes: TokenSet = TokenSet.create(*symbols.map { it.nodeType }.toTypedArray())

    /**
     * Returns a new parser on every call.
     */
    override suspend fun createParser(): FleetPsiParser = KotlinPsiParser()

    /**
     * Maps a node type to its enum entry name, so `KtNodeTypes.FUN` gives "FUNCTION". Any type
     * outside the enum gives null.
     */
    override fun nodeTypeToStr(nodeType: IElementType): String? = SymbolType.entries.find { it.nodeType == nodeType }?.name

    /**
     * The inverse of `nodeTypeToStr`, and it compares case-sensitively: "FUNCTION" gives
     * `FUNCTION`, while "function" gives null.
     */
    fun typeStrToSymbolType(type: String): SymbolType? = SymbolType.entries.find { it.name == type }

    /** A collector over the same providers for [typesToCollect] only. */
    fun bindTo(typesToCollect: Set<SymbolType>): KotlinSymbolCollector<Path> =
        KotlinSymbolCollector(languageProvider, documentProvider, syntaxNodeProvider, typesToCollect)

    /**
     * The entry names are the strings that `nodeTypeToStr` and `typeStrToSymbolType` use, so
     * renaming an entry changes those strings.
     */
    enum class SymbolType(val nodeType: IElementType) {
        CLASS(KtNodeTypes.CLASS),
        OBJECT(KtNodeTypes.OBJECT_DECLARATION),
        FUNCTION(KtNodeTypes.FUN),
        CONSTRUCTOR(KtNodeTypes.SECONDARY_CONSTRUCTOR),
        PROPERTY(KtNodeTypes.PROPERTY),
    }
}
