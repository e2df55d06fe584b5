/*
 * Turns C# identifier tokens into declaration chunks. When an identifier's grandparent is an enum,
 * class or method declaration, that declaration becomes one Declaration, either whole or cut off
 * before its body depending on params.withBody. Every other node yields an empty sequence.
 */
package ai.grazie.code.indexing.chunk.csharp

import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.indexing.chunk.CodeDeclarationExtractor
import ai.grazie.code.indexing.chunk.CodeDeclarationExtractorBase
import fleet.com.jetbrains.csharp.CSharpFleetParser
import fleet.com.jetbrains.csharp.parser.CSharpTokenType
import fleet.com.jetbrains.csharp.parser.CsNode
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.children

class CSharpCodeDeclarationExtractor<Path>(languageProvider: LanguageProvider<Path>) :
    CodeDeclarationExtractorBase<Path>(languageProvider, { CSharpFleetParser() }) {
    override val languages = setOf(Language.CSharp)

    override fun extractDeclarationsFromNode(
        node: SyntaxNode,
        fileContent: String,
        params: CodeDeclarationExtractor.Parameters
    ): Sequence<CodeDeclarationExtractor.Declaration> {
        return when (node.type) {
            CSharpTokenType.IDENTIFIER -> {
                // Only a grandparent of one of the three listed kinds counts as the declaration
                // this identifier names; an identifier under any other grandparent is ignored.
                val p = node.parent()?.parent()
                if (p != null && p.type in listOf(
                        CsNode.ENUM_DECLARATION,
                        CsNode.CLASS_DECLARATION,
                        CsNode.METHOD_DECLARATION,
                    )
                ) {
                    val untilNode = p.children().firstOrNull { it.type in listOf(CsNode.BLOCK_LIST) }
                    val offset = if (params.withBody) p.startOffset.toInt() else p.startOffset.toInt()
                    // Without a body, the span ends where the first BLOCK_LIST child starts, or at
                    // the identifier's end if there is none; e.g. a declaration starting at 10
                    // with BLOCK_LIST at 40 yields fileContent.substring(10, 40).
                    val endOffset =
                        if (params.withBody) p.endOffset.toInt() else untilNode?.startOffset?.toInt()
                            ?: node.endOffset.toInt()
                    Declaration((offset).toUInt()..endOffset.toUInt(), fileContent.substring(offset, endOffset))
                } else {
                    null
                }
            }

            else -> null
        }?.let { sequenceOf(it) } ?: emptySequence()
    }
}
