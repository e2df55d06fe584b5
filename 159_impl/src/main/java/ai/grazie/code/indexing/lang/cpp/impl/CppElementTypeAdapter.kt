/*
 * Exposes the C++ node and token types from CppNodes, CppTokenTypes and CppTokenTypesExt through
 * the language-neutral EmbCppElementTypeProvider interface. Each type is wrapped in an
 * EmbSyntaxElementTypeAdapter. Every property holds wrappers that are built once, when the object
 * is initialized.
 */
package ai.grazie.code.indexing.lang.cpp.impl

import ai.grazie.code.indexing.ce.model.parsers.EmbCppElementTypeProvider
import ai.grazie.code.indexing.ce.model.parsers.EmbSyntaxElementType
import ai.grazie.code.indexing.parser.impl.EmbSyntaxElementTypeAdapter

import com.obdeza.CppNodes
import com.obdeza.CppTokenTypesExt
import com.obdeza.lexer.CppTokenTypes

import fleet.com.intellij.psi.tree.IElementType

object CppElementTypeAdapter : EmbCppElementTypeProvider<IElementType> {
    /**
     * The single place where wrappers are built; every property below goes through it.
     */
    private fun createAdapter(type: IElementType): EmbSyntaxElementType<IElementType> = EmbSyntaxElementTypeAdapter(type)

    /**
     * Declaration node types; each one wraps the CppNodes type of the same name.
     */
    override val NAMESPACE_DECLARATION = createAdapter(CppNodes.NAMESPACE_DECLARATION)

    override val FUNCTION_DECLARATION = createAdapter(CppNodes.FUNCTION_DECLARATION)

    override val METHOD_DECLARATION = createAdapter(CppNodes.METHOD_DECLARATION)

    override val CONSTRUCTOR_DECLARATION = createAdapter(CppNodes.CONSTRUCTOR_DECLARATION)

    override val DESTRUCTOR_DECLARATION = createAdapter(CppNodes.DESTRUCTOR_DECLARATION)

    override val OPERATOR_DECLARATION = createAdapter(CppNodes.OPERATOR_DECLARATION)

    override val TYPEDEF_DECLARATION = createAdapter(CppNodes.TYPEDEF_DECLARATION)

    override val CLASS_DECLARATION = createAdapter(CppNodes.CLASS_DECLARATION)

    override val STRUCT_DECLARATION = createAdapter(CppNodes.STRUCT_DECLARATION)

    override val UNION_DECLARATION = createAdapter(CppNodes.UNION_DECLARATION)

    override val ENUM_DECLARATION = createAdapter(CppNodes.ENUM_DECLARATION)

    override val BLOCK_LIST = createAdapter(CppNodes.BLOCK_LIST)

    /**
     * Keyword tokens that begin a namespace, class, struct, union or enum declaration; the union
     * keyword comes from CppTokenTypesExt, not CppTokenTypes.
     */
    override val ANCHOR_KEYWORDS = setOf(
        createAdapter(CppTokenTypes.NAMESPACE_CPP_KEYWORD),
        createAdapter(CppTokenTypes.CLASS_KEYWORD),
        createAdapter(CppTokenTypes.STRUCT_KEYWORD),
        createAdapter(CppTokenTypesExt.UNION_KEYWORD),
        createAdapter(CppTokenTypes.ENUM_KEYWORD),
    )

    override val EOL_COMMENT = createAdapter(CppTokenTypes.EOL_COMMENT)

    override val BLOCK_COMMENT = createAdapter(CppTokenTypes.BLOCK_COMMENT)

    override val TEMPLATE_DECLARATION = createAdapter(CppNodes.TEMPLATE_DECLARATION)

    /**
     * A keyword token type, unlike TYPEDEF_DECLARATION above, which is a node type.
     */
    override val TYPEDEF_KEYWORD = createAdapter(CppTokenTypesExt.TYPEDEF_KEYWORD)

    override val ACCESS_SPECIFIER = createAdapter(CppNodes.ACCESS_SPECIFIER)

    override val PP_DIRECTIVE = createAdapter(CppNodes.PP_DIRECTIVE)

    override val PP_INCLUDES_LIST = createAdapter(CppNodes.PP_INCLUDES_LIST)

    override val LBRACE = createAdapter(CppTokenTypes.LBRACE)

    override val RBRACE = createAdapter(CppTokenTypes.RBRACE)

    override val SEMICOLON = createAdapter(CppTokenTypes.SEMICOLON)

    /**
     * Holds one wrapper for each element type in the WHITESPACES token set, rather than a single
     * wrapper for the set as a whole.
     */
    override val WHITESPACES = CppTokenTypes.WHITESPACES.types.map(::createAdapter).toSet()
}
