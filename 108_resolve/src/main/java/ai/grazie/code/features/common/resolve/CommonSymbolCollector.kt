package ai.grazie.code.features.common.resolve

import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.Documents
import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.insight.model.SymbolCollector
import ai.grazie.code.insight.model.SymbolDefinition
import ai.grazie.code.insight.psi.elementTypeIn
import ai.grazie.code.insight.psi.fleet.SyntaxNodeProvider

import fleet.com.intellij.psi.FleetPsiParser
import fleet.com.intellij.psi.tree.IElementType
import fleet.com.intellij.psi.tree.TokenSet
import fleet.com.jetbrains.lang.parsing.builder.parse
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.findFirstChild

/**
 * Collects the declarations of the files of one [language]: each node that [matches] gives a symbol named by
 * its identifier ([getIdentifierNode]), at the offset of that identifier. The insides of ignored nodes
 * ([isIgnored], e.g. function bodies) are not searched. A language gives its node types either as sets
 * ([identifierType], [ignoredTypes], [matchedTypes]) or by overriding the predicates. Files are parsed by
 * the syntax node provider when one is given, else by [createParser] over the document text.
 */
abstract class CommonSymbolCollector<Path>(
    private val languageProvider: LanguageProvider<Path>,
    private val documentProvider: DocumentProvider<Path, *>,
    private val syntaxNodeProvider: SyntaxNodeProvider<Path>? = null,
) : SymbolCollector<Path> {
    abstract val language: Language

    open val identifierType: IElementType? get() = null

    open val ignoredTypes: TokenSet get() = TokenSet.create()

    open val matchedTypes: TokenSet get() = TokenSet.create()

    open suspend fun createParser(): FleetPsiParser? = null

    open fun isIdentifier(node: SyntaxNode): Boolean = node.type == identifierType

    open fun isIgnored(node: SyntaxNode): Boolean = node.elementTypeIn(ignoredTypes)

    open fun matches(node: SyntaxNode): Boolean = node.elementTypeIn(matchedTypes)

    /** The kind of declaration that nodes of [nodeType] make, as stored with their symbols. */
    open fun nodeTypeToStr(nodeType: IElementType): String? = null

    open fun getIdentifierNode(node: SyntaxNode): SyntaxNode? = node.findFirstChild(::isIdentifier)

    override suspend fun isApplicable(path: Path): Boolean = languageProvider.language(path) == language

    override suspend fun collectSymbols(path: Path): List<SymbolDefinition> {
        val root = parse(path) ?: return emptyList()
        val symbols = ArrayList<SymbolDefinition>()
        fun visit(node: SyntaxNode) {
            if (isIgnored(node)) return
            if (matches(node)) {
                getIdentifierNode(node)?.let { symbols += SymbolDefinition(it.text, it.startOffset, nodeTypeToStr(node.type)) }
            }
            node.children.forEach { visit(it) }
        }
        visit(root)
        return symbols
    }

    private suspend fun parse(path: Path): SyntaxNode? {
        syntaxNodeProvider?.let { return it.parse(path) }
        val parser = createParser() ?: return null
        val text = Documents.charsByPath(documentProvider, path) ?: return null
        return parser parse text
    }
}
