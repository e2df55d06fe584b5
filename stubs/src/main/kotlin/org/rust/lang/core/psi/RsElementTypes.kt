// Stands in for the IDE platform's Rust parser: the node and token types callers test for.
package org.rust.lang.core.psi

import fleet.com.intellij.psi.tree.IElementType

/**
 * Holds one shared IElementType per Rust node or token kind that the syntax table uses. Keyword,
 * brace and semicolon tokens are named by their own text.
 */
object RsElementTypes {
    @JvmField val BLOCK = IElementType("BLOCK")
    @JvmField val BLOCK_FIELDS = IElementType("BLOCK_FIELDS")
    @JvmField val CALL_EXPR = IElementType("CALL_EXPR")
    @JvmField val CONSTANT = IElementType("CONSTANT")
    @JvmField val ENUM = IElementType("enum")
    @JvmField val ENUM_ITEM = IElementType("ENUM_ITEM")
    @JvmField val EXTERN_CRATE_ITEM = IElementType("EXTERN_CRATE_ITEM")
    @JvmField val FN = IElementType("fn")
    @JvmField val FUNCTION = IElementType("FUNCTION")
    @JvmField val IDENTIFIER = IElementType("identifier")
    @JvmField val IMPL = IElementType("impl")
    @JvmField val IMPL_ITEM = IElementType("IMPL_ITEM")
    @JvmField val INNER_ATTR = IElementType("INNER_ATTR")
    @JvmField val LBRACE = IElementType("{")
    @JvmField val MACRO = IElementType("MACRO")
    @JvmField val MEMBERS = IElementType("MEMBERS")
    @JvmField val MOD_DECL_ITEM = IElementType("MOD_DECL_ITEM")
    @JvmField val NAMED_FIELD_DECL = IElementType("NAMED_FIELD_DECL")
    @JvmField val OUTER_ATTR = IElementType("OUTER_ATTR")
    @JvmField val PAT_BINDING = IElementType("PAT_BINDING")
    @JvmField val RBRACE = IElementType("}")
    @JvmField val SEMICOLON = IElementType(";")
    @JvmField val STRUCT = IElementType("struct")
    @JvmField val STRUCT_ITEM = IElementType("STRUCT_ITEM")
    @JvmField val TRAIT = IElementType("trait")
    @JvmField val TRAIT_ITEM = IElementType("TRAIT_ITEM")
    @JvmField val TYPE_ALIAS = IElementType("TYPE_ALIAS")
    @JvmField val TYPE_KW = IElementType("type")
    @JvmField val USE_ITEM = IElementType("USE_ITEM")
}
