/*
 * Finds the code block at or near an offset in source text. Both entry points build a parsing
 * context for the language and pass the text to one shared search. That search parses the text
 * once, walks every node, and asks the extractor for each node's range and then for its block. The
 * path-based entry returns null when no text exists.
 */
package ai.grazie.code.features.test.generation.context.parsing

import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.textByPath
import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.insight.model.CodeBlock
import ai.grazie.code.insight.psi.visitDescendants

import fleet.com.jetbrains.lang.parsing.builder.parse2
import fleet.com.jetbrains.lang.syntax.SyntaxNode

import kotlin.math.abs

class CodeBlockAtOffsetProvider<Path, Document>(
    private val documentProvider: DocumentProvider<Path, Document>,
    private val languageProvider: LanguageProvider<Path>
) {
    suspend fun extractCodeBlock(path: Path, offset: Int): CodeBlock? {
        val language = languageProvider.language(path)
        val text = documentProvider.textByPath(path) ?: return null

        val context = PsiParsingContext.create(documentProvider, language)
        return parseImpl(text, offset, context)
    }

    fun extractCodeBlock(text: CharSequence, offset: Int, language: Language): CodeBlock? {
        val context = PsiParsingContext.create(documentProvider, language)
        return parseImpl(text, offset, context)
    }

    // Uses the first code block containing the offset, otherwise the block nearest to it.
    private fun parseImpl(text: CharSequence, offset: Int, parsingContext: PsiParsingContext): CodeBlock? {
        val (parser, extractor) = parsingContext
        var surroundingNode: SyntaxNode? = null
        var closestOuterNode: SyntaxNode? = null
        var closestNodeDistance = Int.MAX_VALUE

        parser.parse2(text).visitDescendants { node ->
            val range = extractor.codeBlockOffsets(node) ?: return@visitDescendants
            // Both ends count as inside, so an offset equal to endOffset still matches. Only the
            // first matching node in visit order is kept.
            if (offset in range.startOffset..range.endOffset) {
                if (surroundingNode == null) {
                    surroundingNode = node
                }
            } else {
                // Distance is to the nearer edge, so offset 10 against range 20..30 gives 10. On a
                // tie, the earlier node stays because the comparison is strict.
                val distance = abs(offset - range.startOffset).coerceAtMost(abs(offset - range.endOffset))
                if (distance < closestNodeDistance) {
                    closestNodeDistance = distance
                    closestOuterNode = node
                }
            }
        }

        // The surrounding node is tried first. If the extractor returns null for it, the nearest
        // outer node is tried instead.
        return listOfNotNull(surroundingNode, closestOuterNode).firstNotNullOfOrNull { node ->
            extractor.extractCodeBlock(node)
        }
    }
}
