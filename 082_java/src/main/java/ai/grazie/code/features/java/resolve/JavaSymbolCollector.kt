/*
 * Configures CommonSymbolCollector for Java. The collected node types come from the SymbolType set
 * given to the constructor. Package statements, import lists and code blocks are marked ignored,
 * and isIgnored also drops nodes declared private. bindTo makes a collector over the same
 * providers for another set of types. SymbolType maps between node types and names in both
 * directions.
 */
package ai.grazie.code.features.java.resolve

import ai.grazie.code.features.common.resolve.CommonSymbolCollector
import ai.grazie.code.features.java.JavaPsiParser
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.insight.psi.fleet.SyntaxNodeProvider

import com.intellij.java.syntax.element.JavaSyntaxElementType
import com.intellij.java.syntax.element.JavaSyntaxTokenType
import com.intellij.platform.syntax.syntaxElementTypeSetOf

import fleet.com.intellij.psi.FleetPsiParser
import fleet.com.intellij.psi.tree.IElementType
import fleet.com.intellij.psi.tree.TokenSet
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.findFirstChild

/**
 * The classes, methods and fields that Java files declare, private ones and those inside method bodies left
 * out.
 */
class JavaSymbolCollector<Path>(
    private val languageProvider: LanguageProvider<Path>,
    private val documentProvider: DocumentProvider<Path, *>,
    private val syntaxNodeProvider: SyntaxNodeProvider<Path>? = null,
    symbols: Set<SymbolType> = SymbolType.entries.toSet(),
) : CommonSymbolCollector<Path>(languageProvider, documentProvider, syntaxNodeProvider) {
    /**
     * Marks this collector as the one for Java files.
     */
    override val language: Language = Language.java
    override val identifierType: IElementType = JavaSyntaxTokenType.IDENTIFIER
    /**
     * These node types are handed to the base class as ignored types.
     */
    override val ignoredTypes: TokenSet = syntaxElementTypeSetOf(
        JavaSyntaxElementType.PACKAGE_STATEMENT,
        JavaSyntaxElementType.IMPORT_LIST,
        JavaSyntaxElementType.CODE_BLOCK,
    )
    /**
     * Built from the constructor's symbols, which defaults to all three entries. An empty set
     * gives an empty TokenSet.
     */
    override val matchedTypes: TokenSet = TokenSet.create(*symbols.map { it.nodeType }.toTypedArray())

    /**
     * Each call creates a fresh parser.
     */
    override suspend fun createParser(): FleetPsiParser = JavaPsiParser()

    /**
     * A node counts as ignored when the base class says so, or when its MODIFIER_LIST child holds
     * a PRIVATE keyword. A node without a modifier list is not ignored by this check, because the
     * safe call yields null.
     */
    override fun isIgnored(node: SyntaxNode): Boolean = super.isIgnored(node) ||
        node.findFirstChild(JavaSyntaxElementType.MODIFIER_LIST)?.findFirstChild(JavaSyntaxTokenType.PRIVATE_KEYWORD) != null

    /**
     * Turns a node type into its entry name, for example the METHOD element type into "METHOD".
     * Types outside SymbolType give null.
     */
    override fun nodeTypeToStr(nodeType: IElementType): String? = SymbolType.entries.find { it.nodeType == nodeType }?.name

    /**
     * The inverse of nodeTypeToStr. The match is exact and case-sensitive, so "METHOD" gives
     * METHOD and "method" gives null.
     */
    fun typeStrToSymbolType(type: String): SymbolType? = SymbolType.entries.find { it.name == type }

    /** A collector over the same providers for [typesToCollect] only. */
    fun bindTo(typesToCollect: Set<SymbolType>): JavaSymbolCollector<Path> =
        JavaSymbolCollector(languageProvider, documentProvider, syntaxNodeProvider, typesToCollect)

    /**
     * A new entry joins the default symbol set and both name lookups without further changes.
     */
    enum class SymbolType(val nodeType: IElementType) {
        // The enum's entry names are the strings exchanged through nodeTypeToStr and
        // typeStrToSymbolType.
        CLASS(JavaSyntaxElementType.CLASS),
        METHOD(JavaSyntaxElementType.METHOD),
        FIELD(JavaSyntaxElementType.FIELD),
    }
}
