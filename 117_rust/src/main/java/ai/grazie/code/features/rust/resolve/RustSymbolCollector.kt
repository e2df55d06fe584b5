/*
 * Supplies the Rust-specific checks for the shared symbol collector: which nodes are identifiers,
 * which node types to skip, which to collect, and a readable kind name for a node type. The type
 * checks use token sets built once in the companion object, and kind names come from the
 * SymbolType enum.
 */
package ai.grazie.code.features.rust.resolve

import ai.grazie.code.features.common.resolve.CommonSymbolCollector
import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.insight.psi.elementTypeIn
import ai.grazie.code.insight.psi.fleet.SyntaxNodeProvider
import ai.grazie.code.files.model.DocumentProvider

import fleet.com.intellij.psi.tree.IElementType
import fleet.com.intellij.psi.tree.TokenSet
import fleet.com.jetbrains.lang.syntax.SyntaxNode

import org.rust.lang.core.psi.RsElementTypes

internal class RustSymbolCollector<Path>(
    languageProvider: LanguageProvider<Path>,
    documentProvider: DocumentProvider<Path, *>,
    syntaxNodeProvider: SyntaxNodeProvider<Path>,
) : CommonSymbolCollector<Path>(
    languageProvider,
    documentProvider,
    syntaxNodeProvider,
) {
    override val language = Language.rust

    override fun isIdentifier(node: SyntaxNode) = node.type == RsElementTypes.IDENTIFIER

    override fun isIgnored(node: SyntaxNode): Boolean =
        node.elementTypeIn(Companion.ignoredTypes)

    override fun matches(node: SyntaxNode): Boolean =
        node.elementTypeIn(Companion.matchedTypes)

    /**
     * Scans SymbolType entries in declaration order and returns the name of the first one whose
     * nodeType equals the argument, so NAMED_FIELD_DECL gives "FIELD"; a type with no entry, such
     * as CONSTANT, gives null.
     */
    override fun nodeTypeToStr(nodeType: IElementType): String? = SymbolType.entries.find { it.nodeType == nodeType }?.name

    /** The kinds stored with the symbols. */
    enum class SymbolType(val nodeType: IElementType) {
        STRUCT(RsElementTypes.STRUCT_ITEM),
        ENUM(RsElementTypes.ENUM_ITEM),
        TRAIT(RsElementTypes.TRAIT_ITEM),
        /**
         * ENUM and IMPL have kind names here but are not in matchedTypes.
         */
        IMPL(RsElementTypes.IMPL_ITEM),
        FUNCTION(RsElementTypes.FUNCTION),
        FIELD(RsElementTypes.NAMED_FIELD_DECL),
        MODULE(RsElementTypes.MOD_DECL_ITEM),
    }

    companion object {
        /**
         * isIgnored is true for imports (use and extern crate items) and for every block,
         * including function bodies.
         */
        private val ignoredTypes = TokenSet.create(
            RsElementTypes.EXTERN_CRATE_ITEM,
            RsElementTypes.USE_ITEM,
            RsElementTypes.BLOCK,
        )

        private val matchedTypes = TokenSet.create(
            RsElementTypes.STRUCT_ITEM,
            RsElementTypes.TRAIT_ITEM,
            RsElementTypes.MOD_DECL_ITEM,
            RsElementTypes.FUNCTION,
            RsElementTypes.NAMED_FIELD_DECL,
        )
    }
}
