/*
 * Configures the shared declaration extractor for C# by filling each token-set property of
 * CodeDeclarationExtractorBase with element types taken from the injected C# element-type
 * provider. The language provider goes straight to the base constructor, and the class keeps no
 * other state. Every set is built once, when the object is constructed, by reading the provider's
 * members at that time.
 */
package ai.grazie.code.indexing.lang.csharp

import ai.grazie.code.indexing.ce.model.EmbLanguage
import ai.grazie.code.indexing.ce.model.EmbLanguageProvider
import ai.grazie.code.indexing.ce.model.parsers.EmbCSharpElementTypeProvider
import ai.grazie.code.indexing.ce.model.parsers.EmbSyntaxElementType
import ai.grazie.code.indexing.chunk.CodeDeclarationExtractorBase

class CSharpCodeDeclarationExtractor<Path, BaseElementType>(
    languageProvider: EmbLanguageProvider<Path>,
    csharpElementTypeProvider: EmbCSharpElementTypeProvider<BaseElementType>,
) : CodeDeclarationExtractorBase<Path, EmbSyntaxElementType<BaseElementType>>(languageProvider) {
    /**
     * Restricts this extractor to a single language, C#.
     */
    override val languages: Set<EmbLanguage> = setOf(EmbLanguage.CSharp)
    override val chunkLengthLimit: Int = 1000

    /**
     * METHOD_DECLARATION is also in callableDeclarationTokens, so a method counts both as an
     * anchor and as a callable.
     */
    override val anchorDeclarationTokens: Set<EmbSyntaxElementType<BaseElementType>> = setOf(
        csharpElementTypeProvider.DELEGATE_DECLARATION,
        csharpElementTypeProvider.CLASS_DECLARATION,
        csharpElementTypeProvider.ENUM_DECLARATION,
        csharpElementTypeProvider.METHOD_DECLARATION,
        csharpElementTypeProvider.NAMESPACE_BLOCK_DECLARATION,
    )

    override val callableDeclarationTokens: Set<EmbSyntaxElementType<BaseElementType>> = setOf(
        csharpElementTypeProvider.CONSTRUCTOR_DECLARATION,
        csharpElementTypeProvider.DESTRUCTOR_DECLARATION,
        csharpElementTypeProvider.METHOD_DECLARATION,
    )

    /**
     * BLOCK_LIST is also the only entry of statementListTokens, so the same node type fills both
     * roles.
     */
    override val callableBodyTokens: Set<EmbSyntaxElementType<BaseElementType>> = setOf(
        csharpElementTypeProvider.BLOCK_LIST,
    )

    /**
     * Taken whole from the provider rather than listed here.
     */
    override val anchorKeywordsTokens: Set<EmbSyntaxElementType<BaseElementType>> = csharpElementTypeProvider.ANCHOR_KEYWORDS

    override val statementListTokens: Set<EmbSyntaxElementType<BaseElementType>> = setOf(
        csharpElementTypeProvider.BLOCK_LIST,
    )

    override val commentTokens: Set<EmbSyntaxElementType<BaseElementType>> = setOf(
        csharpElementTypeProvider.END_OF_LINE_COMMENT,
        csharpElementTypeProvider.C_STYLE_COMMENT,
    )

    /**
     * Shares both comment types with commentTokens and adds attributes plus the provider's
     * modifier prefixes; union returns one combined set, so any overlap appears once.
     */
    override val declarationPrefixTokens: Set<EmbSyntaxElementType<BaseElementType>> = setOf(
        csharpElementTypeProvider.END_OF_LINE_COMMENT,
        csharpElementTypeProvider.C_STYLE_COMMENT,
        csharpElementTypeProvider.ATTRIBUTE_DECLARATION,
    ).union(csharpElementTypeProvider.MODIFIER_PREFIXES)

    override val atomicDeclarationTokens: Set<EmbSyntaxElementType<BaseElementType>> = setOf(
        csharpElementTypeProvider.VARIABLE_DEFINITION_STATEMENT,
    )

    /**
     * Braces, semicolons and the provider's whitespace types, merged by union into one set.
     */
    override val junkTokens: Set<EmbSyntaxElementType<BaseElementType>> = setOf(
        csharpElementTypeProvider.LBRACE,
        csharpElementTypeProvider.RBRACE,
        csharpElementTypeProvider.SEMICOLON,
    ).union(csharpElementTypeProvider.WHITESPACES)
}
