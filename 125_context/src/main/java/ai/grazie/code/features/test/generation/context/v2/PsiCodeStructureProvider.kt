/*
 * Builds the code structure of the file at a path by delegating to a parsing context that
 * contextProvider creates on each call. Both public methods first check that the context's
 * language matches the path's language, and throw IllegalArgumentException on a mismatch.
 * extractCodeBlocks returns the flat block sequence as the context produces it. extract gathers
 * the package name, the imports and the block tree into one CodeStructure.
 */
package ai.grazie.code.features.test.generation.context.v2

import ai.grazie.code.features.test.generation.provider.v2.CodeStructureProvider
import ai.grazie.code.features.test.generation.provider.v2.PsiParsingContextProvider
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.insight.model.BlockTypeOptions
import ai.grazie.code.insight.model.CodeBlock
import ai.grazie.code.insight.psi.fleet.SyntaxNodeProvider

import kotlinx.coroutines.flow.toList

import kotlin.sequences.Sequence

public class PsiCodeStructureProvider<Path, Document>(
  private val documentProvider: DocumentProvider<Path, Document>,
  private val languageProvider: LanguageProvider<Path>,
  private val syntaxNodeProvider: SyntaxNodeProvider<Path>,
  private val contextProvider: PsiParsingContextProvider<Path, Document>,
) : CodeStructureProvider<Path> {

  override suspend fun extractCodeBlocks(
    path: Path,
    typeOptions: BlockTypeOptions,
  ): Sequence<CodeBlock> {
    // The context is built anew on every call and is not kept in a field.
    val parsingContext = contextProvider.context(documentProvider, languageProvider, syntaxNodeProvider)
    validateLanguages(parsingContext.language, languageProvider.language(path))
    // Returned without being converted to a list, unlike the block tree in extract.
    val blocks = parsingContext.codeBlockProvider.collectCodeBlockSequence(path, typeOptions)
    return blocks
  }

  override suspend fun extract(
    path: Path,
    typeOptions: BlockTypeOptions,
  ): CodeStructure {
    val parsingContext = contextProvider.context(documentProvider, languageProvider, syntaxNodeProvider)
    validateLanguages(parsingContext.language, languageProvider.language(path))

    // A context without a packageProvider gives a null packageLine instead of failing.
    val packageLine = parsingContext.packageProvider?.getPackageName(path)
    // Imports and blocks are both collected in full before the CodeStructure is built, so all the
    // work happens inside this call.
    val importLines = parsingContext.importsProvider.collectImports(path).toList()
    // Uses the tree sequence rather than the flat sequence that extractCodeBlocks returns.
    val codeBlocks = parsingContext.codeBlockProvider.collectCodeBlockTreeSequence(path, typeOptions).toList()

    return CodeStructure(packageLine, importLines, codeBlocks)
  }

  /**
   * Same check and message as the offset-based provider, with the arguments taken in
   * context-then-path order.
   */
  private fun validateLanguages(contextLanguage: Language, pathLanguage: Language) {
    require(contextLanguage == pathLanguage) {
      "Language of the target path is $pathLanguage but parsing context has $contextLanguage. " +
        "Ensure your context provider handles the same programming language in which the target path is written."
    }
  }
}
