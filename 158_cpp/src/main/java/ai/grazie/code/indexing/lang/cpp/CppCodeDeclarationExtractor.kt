/*
 * Adapts the shared declaration-chunking base to C and C++ syntax trees by handing it sets of
 * element types from the injected provider. These sets say which nodes anchor a chunk, which
 * tokens come before or after a declaration, and which are junk. An anchor must also have a
 * block-list child. A typedef qualifies only through a nested class, struct, union or enum that
 * has one. Typedefs get no header tokens, and other headers drop their prefix tokens.
 */
package ai.grazie.code.indexing.lang.cpp

import ai.grazie.code.indexing.ce.model.EmbLanguage
import ai.grazie.code.indexing.ce.model.EmbLanguageProvider
import ai.grazie.code.indexing.ce.model.parsers.EmbCppElementTypeProvider
import ai.grazie.code.indexing.ce.model.parsers.EmbSyntaxElementType
import ai.grazie.code.indexing.ce.model.parsers.EmbSyntaxNode
import ai.grazie.code.indexing.chunk.CodeDeclarationExtractorBase
import ai.grazie.code.indexing.chunk.isIn

class CppCodeDeclarationExtractor<Path, BaseElementType>(
    languageProvider: EmbLanguageProvider<Path>,
    private val cppElementTypeProvider: EmbCppElementTypeProvider<BaseElementType>,
) : CodeDeclarationExtractorBase<Path, EmbSyntaxElementType<BaseElementType>>(languageProvider) {
    override val languages = setOf(EmbLanguage.C, EmbLanguage.CPP)
    override val chunkLengthLimit = 2_000

    /**
     * Kept apart from the anchor set so that typedef children are tested only against these four
     * aggregate kinds.
     */
    private val typeDeclarationTokens = setOf(
        cppElementTypeProvider.CLASS_DECLARATION,
        cppElementTypeProvider.STRUCT_DECLARATION,
        cppElementTypeProvider.UNION_DECLARATION,
        cppElementTypeProvider.ENUM_DECLARATION
    )
    /**
     * Belonging to this set is necessary but not sufficient, because isAnchorDeclaration also
     * demands a body.
     */
    override val anchorDeclarationTokens =
        typeDeclarationTokens + setOf(
            cppElementTypeProvider.NAMESPACE_DECLARATION,
            cppElementTypeProvider.FUNCTION_DECLARATION,
            cppElementTypeProvider.METHOD_DECLARATION,
            cppElementTypeProvider.CONSTRUCTOR_DECLARATION,
            cppElementTypeProvider.DESTRUCTOR_DECLARATION,
            cppElementTypeProvider.OPERATOR_DECLARATION,
            cppElementTypeProvider.TYPEDEF_DECLARATION,
        )
    override val anchorKeywordsTokens = cppElementTypeProvider.ANCHOR_KEYWORDS
    override val statementListTokens = setOf(cppElementTypeProvider.BLOCK_LIST)
    /**
     * These are comments, templates, typedef keywords, access specifiers and preprocessor
     * directives; postProcessHeaderTokens removes this same set from headers.
     */
    override val declarationPrefixTokens = setOf(
        cppElementTypeProvider.EOL_COMMENT,
        cppElementTypeProvider.BLOCK_COMMENT,
        cppElementTypeProvider.TEMPLATE_DECLARATION,
        cppElementTypeProvider.TYPEDEF_KEYWORD,
        cppElementTypeProvider.ACCESS_SPECIFIER,
        cppElementTypeProvider.PP_DIRECTIVE
    )
    override val declarationSuffixTokens = setOf(cppElementTypeProvider.RBRACE)
    /**
     * RBRACE is listed both here and as the declaration suffix.
     */
    override val junkTokens = setOf(
        cppElementTypeProvider.LBRACE,
        cppElementTypeProvider.RBRACE,
        cppElementTypeProvider.SEMICOLON,
        cppElementTypeProvider.PP_INCLUDES_LIST
    ) union cppElementTypeProvider.WHITESPACES

    override fun isAnchorDeclaration(node: EmbSyntaxNode): Boolean {
        // The base check runs first, so a node outside the anchor set is rejected before any child
        // is inspected.
        if (!super.isAnchorDeclaration(node)) return false

        // Typedefs can wrap anonymous classes, structs, unions, and enums, and we assume that a typedef has a body
        // if it wraps a declaration of a class, struct, union, or enum that has a body
        if (node.type == cppElementTypeProvider.TYPEDEF_DECLARATION) {
            // Looking for inner declarations
            for (child in node.children()) {
                // For example, `typedef struct { int x; } P;` has a struct child with a block list
                // and anchors, while `typedef int Id;` falls through to false.
                if (child.type.isIn(typeDeclarationTokens) && hasBody(child)) return true
            }

            return false
        }

        // A bodiless prototype such as `void f();` has no block-list child and is not an anchor.
        return hasBody(node)
    }

    /**
     * Only direct children are scanned, so a block nested deeper does not count.
     */
    private fun hasBody(node: EmbSyntaxNode): Boolean {
        for (child in node.children()) {
            if (child.type == cppElementTypeProvider.BLOCK_LIST) return true
        }

        return false
    }

    override fun headerTokensFor(node: EmbSyntaxNode): List<EmbSyntaxNode>? =
        // Typedefs get no header tokens
        if (node.type == cppElementTypeProvider.TYPEDEF_DECLARATION) {
            null
        } else super.headerTokensFor(node)

    /**
     * Keeps the remaining tokens in their original order.
     */
    override fun postProcessHeaderTokens(node: EmbSyntaxNode, tokens: List<EmbSyntaxNode>): List<EmbSyntaxNode> =
        tokens.filter { !it.type.isIn(declarationPrefixTokens) }
}
