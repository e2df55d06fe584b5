/*
 * Base for JavaScript-family symbol collectors: subclasses supply parsing and node classification.
 * collectSymbols walks the tree in pre-order, and each classified node with an identifier child
 * yields a definition with that identifier's text and start offset, typed by the enum entry name.
 * getIndexTypeBySymbolType turns those names back into index item types.
 */
package ai.grazie.code.indexing.lang.javascript.impl

import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.indexing.ce.model.EmbCommonSymbolCollector
import ai.grazie.code.indexing.ce.model.EmbSymbolDefinition
import ai.grazie.code.indexing.model.IndexItemType
import fleet.com.intellij.lang.javascript.JSTokenTypes
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import java.nio.file.Path

/**
 * The definitions of the files of one JavaScript-family [language]: each node that [symbolType] classifies
 * gives a symbol named by its first identifier child.
 */
abstract class JavaScriptFamilyEmbSymbolCollector(
    private val languageProvider: LanguageProvider<Path>,
    private val language: Language,
) : EmbCommonSymbolCollector<Path> {
    /**
     * Entry names are stored as the symbol type string, so renaming one changes what
     * getIndexTypeBySymbolType recognizes.
     */
    enum class SymbolType { CLASS, FUNCTION, PARAMETER, PROPERTY, FIELD }

    /**
     * A null result makes collectSymbols return no symbols.
     */
    abstract suspend fun parse(path: Path): SyntaxNode?

    abstract fun symbolType(node: SyntaxNode): SymbolType?

    override suspend fun isApplicable(path: Path): Boolean = languageProvider.language(path) == language

    override suspend fun collectSymbols(path: Path): List<EmbSymbolDefinition> {
        val root = parse(path) ?: return emptyList()
        val symbols = ArrayList<EmbSymbolDefinition>()
        fun visit(node: SyntaxNode) {
            // A classified node without an IDENTIFIER child yields nothing, but its children are
            // still visited, so nested declarations each give their own symbol.
            symbolType(node)?.let { type ->
                node.children.firstOrNull { it.type == JSTokenTypes.IDENTIFIER }
                    ?.let { symbols += JavaScriptFamilySymbolDefinition(it.text, it.startOffset, type.name) }
            }
            // Recursion depth follows the depth of the syntax tree.
            node.children.forEach(::visit)
        }
        visit(root)
        return symbols
    }

    /**
     * An unknown string and PARAMETER both give null, so those symbols get no index type.
     */
    override fun getIndexTypeBySymbolType(type: String): IndexItemType? = when (SymbolType.entries.find { it.name == type }) {
        SymbolType.CLASS -> IndexItemType.CLASSES
        SymbolType.FUNCTION -> IndexItemType.METHODS
        SymbolType.PROPERTY, SymbolType.FIELD -> IndexItemType.PROPERTIES
        SymbolType.PARAMETER, null -> null
    }
}
