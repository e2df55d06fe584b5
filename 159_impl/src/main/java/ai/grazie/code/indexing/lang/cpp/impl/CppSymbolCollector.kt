/*
 * Collects C and C++ declarations from a parsed syntax tree and maps their kinds to index item
 * types. collectSymbols parses the document text and walks the tree. On leaving each node it asks
 * symbolType for a kind and nameOf for a name node, and records a symbol only when both are
 * non-null. The kind is stored as the SymbolType constant's name string, which
 * getIndexTypeBySymbolType later resolves back to an index type.
 */
package ai.grazie.code.indexing.lang.cpp.impl

import ai.grazie.code.indexing.ce.model.EmbCommonSymbolCollector
import ai.grazie.code.indexing.ce.model.EmbDocumentProvider
import ai.grazie.code.indexing.ce.model.EmbLanguage
import ai.grazie.code.indexing.ce.model.EmbLanguageProvider
import ai.grazie.code.indexing.ce.model.EmbSymbolDefinition
import ai.grazie.code.indexing.model.IndexItemType
import ai.grazie.code.insight.psi.startOffsetAsInt
import ai.grazie.code.insight.psi.textAsStr
import ai.grazie.code.insight.psi.visitDescendants
import com.obdeza.CppNodes
import com.obdeza.lexer.CppElementType
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.children
import java.nio.file.Path

class CppSymbolCollector(
    private val languageProvider: EmbLanguageProvider<Path>,
    private val documentProvider: EmbDocumentProvider<Path, *>
) : EmbCommonSymbolCollector<Path> {
    override suspend fun isApplicable(path: Path): Boolean {
        val language = languageProvider.language(path)
        return language == EmbLanguage.C || language == EmbLanguage.CPP
    }

    override suspend fun collectSymbols(path: Path): List<EmbSymbolDefinition> {
        // A path with no available text yields an empty list rather than an error.
        val charSequence = documentProvider.charsByPath(path) ?: return emptyList()
        val syntaxTree = CppParseMode.forPath(path).createParser().parse(charSequence, null)

        return buildList {
            // The entry predicate is false only for a function's body block, which keeps
            // declarations written inside function bodies out of the result.
            syntaxTree.visitDescendants(
                whenEntered = { !it.isFunctionBody() },
                whenLeft = { node ->
                    val type = symbolType(node) ?: return@visitDescendants
                    val name = nameOf(node) ?: return@visitDescendants
                    add(
                        CppSymbol(
                            name = name.textAsStr,
                            offset = name.startOffsetAsInt,
                            type = type.name
                        )
                    )
                }
            )
        }
    }

    /**
     * The string must equal a constant name exactly. For example, "FUNCTION" maps to METHODS,
     * while any unknown string maps to null.
     */
    override fun getIndexTypeBySymbolType(type: String): IndexItemType? = when (SymbolType.entries.find { it.name == type }) {
        SymbolType.TYPE -> IndexItemType.CLASSES
        SymbolType.FUNCTION -> IndexItemType.METHODS
        SymbolType.FIELD -> IndexItemType.PROPERTIES
        null -> null
    }

    private data class CppSymbol(
        override val name: String,
        override val offset: Int,
        override val type: String
    ) : EmbSymbolDefinition

    enum class SymbolType {
        TYPE, FUNCTION, FIELD
    }

    private companion object {
        /**
         * Constructors and destructors are named by their last identifier child rather than
         * through a QUALIFIED_ID.
         */
        val constructorDeclarations = setOf<CppElementType>(
            CppNodes.CONSTRUCTOR_DECLARATION,
            CppNodes.DESTRUCTOR_DECLARATION
        )

        /**
         * Branch order matters: OPERATOR_DECLARATION is matched before functionDeclarationNodes,
         * so operators yield null. A type declaration yields TYPE only when it has a body.
         */
        fun symbolType(node: SyntaxNode): SymbolType? = when (node.type) {
            in typeDeclarationNodes -> SymbolType.TYPE.takeIf { node.hasBody() }

            CppNodes.TYPEDEF_DECLARATION -> SymbolType.TYPE
            CppNodes.OPERATOR_DECLARATION -> null
            in functionDeclarationNodes -> SymbolType.FUNCTION

            // A variable element counts only when it sits in class scope, as isField defines it.
            CppNodes.VARIABLE_DECLARATION_ELEMENT -> SymbolType.FIELD.takeIf { node.isField }

            else -> null
        }

        /**
         * Type declarations take their first identifier child. Typedefs and constructors take
         * their last. Any other node takes the last identifier under its QUALIFIED_ID child, or
         * the whole QUALIFIED_ID if it has no identifier child.
         */
        fun nameOf(node: SyntaxNode): SyntaxNode? = when {
            node.type in typeDeclarationNodes -> node.children().find { isDeclaredName(it) }

            node.type == CppNodes.TYPEDEF_DECLARATION || node.type in constructorDeclarations ->
                node.children().findLast { isDeclaredName(it) }

            else -> node.children().find { it.type == CppNodes.QUALIFIED_ID }
                ?.let { name -> name.children().findLast { isDeclaredName(it) } ?: name }
        }

        /**
         * Tells if a variable is declared in class scope, i.e. its grandparent is a BLOCK_LIST inside a type declaration.
         */
        val SyntaxNode.isField: Boolean
            get() = parent()?.parent()
                ?.takeIf { it.type == CppNodes.BLOCK_LIST }
                ?.parent()?.type in typeDeclarationNodes

        fun SyntaxNode.isFunctionBody(): Boolean =
            type == CppNodes.BLOCK_LIST && parent()?.type in functionDeclarationNodes

        fun isDeclaredName(node: SyntaxNode): Boolean = node.type == CppNodes.IDENTIFIER
    }
}
