/*
 * Finds a code block at a character offset in a document, given either as a path or as text
 * already in hand. Both public entry points first check that the document's language matches the
 * parsing context's language, then share parseImpl. parseImpl parses the text, maps the offset to
 * a syntax node and moves off whitespace to the nearest non-empty neighbour. It then hands that
 * node to the context's extractor. Failures come back as Result.Error values, except a language
 * mismatch, which throws IllegalArgumentException.
 */
package ai.grazie.code.features.test.generation.context.parsing

import ai.grazie.code.features.test.generation.provider.PsiParsingContextProvider
import ai.grazie.code.features.test.generation.result.Error
import ai.grazie.code.features.test.generation.result.Result
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.Documents
import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.insight.model.CodeBlock
import ai.grazie.code.insight.psi.endOffsetAsInt

import fleet.com.intellij.psi.TokenType
import fleet.com.jetbrains.lang.parsing.builder.parse2
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.length

import kotlin.math.abs

internal class TopLevelCodeBlockAtOffsetProvider<Path, Document>(
  private val documentProvider: DocumentProvider<Path, Document>,
  private val languageProvider: LanguageProvider<Path>,
  private val contextProvider: PsiParsingContextProvider,
) {

  suspend fun extractCodeBlock(
    path: Path,
    offset: Int,
  ): Result<CodeBlock, Error> {
    val language = languageProvider.language(path)
    requireLanguageAccordance(language, contextProvider.language())

    // A document with no text yields NoText before any parsing is done.
    val text = Documents.textByPath(documentProvider, path) ?: return Result.Error(Error.NoText)
    val context = contextProvider.context(documentProvider)
    return parseImpl(text, offset, context)
  }

  /**
   * Takes text the caller already has; documentProvider is still passed to the context provider,
   * but the text is not read from it.
   */
  fun extractCodeBlock(
    text: CharSequence,
    offset: Int,
    language: Language,
  ): Result<CodeBlock, Error> {
    requireLanguageAccordance(language, contextProvider.language())
    val context = contextProvider.context(documentProvider)
    return parseImpl(text, offset, context)
  }

  private fun parseImpl(text: CharSequence, offset: Int, parsingContext: PsiParsingContext): Result<CodeBlock, Error> {
    val (parser, extractor) = parsingContext
    val tree = parser.parse2(text)
    val end = tree.endOffsetAsInt
    // Clamps the offset into [0, end-1] so that an offset at or past the end targets the last
    // character; e.g. with end 10, offset 10 becomes 9 and offset -3 becomes 0. For empty text
    // end-1 is -1, and the lower bound lifts it to 0.
    val coercedOffset = offset.coerceAtMost(end - 1).coerceAtLeast(0).toLong()
    val node = tree.childByOffset(coercedOffset)
      ?: return Result.Error(Error.NoTargetFound)

    val anyNode = if (node.type != TokenType.WHITE_SPACE) {
      node
    }
    else {
      // nearest non-empty, non-whitespace siblings on both sides
      val before = generateSequence(node) { it.prevSibling() }.firstOrNull { it.type != TokenType.WHITE_SPACE && it.length > 0 }
      val after = generateSequence(node) { it.nextSibling() }.firstOrNull { it.type != TokenType.WHITE_SPACE && it.length > 0 }
      // Picks the candidate whose nearer edge is closest to the original, unclamped offset; e.g.
      // offset 20, with before ending at 18 and after starting at 23, gives distances 2 and 3, so
      // before wins. On a tie minByOrNull keeps before, because it is listed first.
      listOfNotNull(before, after).minByOrNull { minOf(abs(offset - it.startOffset), abs(it.endOffset - offset)) }
    }
      ?: return Result.Error(Error.NoTargetFound)

    // A null from the extractor is reported as ParsingFailed, which keeps it distinct from
    // NoTargetFound when no node is found.
    val codeBlock = extractor.extractCodeBlock(anyNode)
      ?: return Result.Error(Error.ParsingFailed)

    return Result.Ok(codeBlock)
  }

  companion object {
    /**
     * Throws IllegalArgumentException with this message instead of returning a Result.Error.
     */
    private fun requireLanguageAccordance(fileLanguage: Language, contextLanguage: Language) = require(fileLanguage == contextLanguage) {
      "Language of the target path is $fileLanguage but parsing context has $contextLanguage. " +
        "Ensure your context provider handles the same programming language in which the target path is written."
    }
  }
}
