/*
 * Builds code structure descriptions for a file: package name, imports, code blocks and language,
 * all taken from a parsing context that the context provider creates on each call. Each public
 * method first checks that the context's language matches the path's language, and throws on a
 * mismatch. The two extract overloads differ in scope: one collects code block trees for the whole
 * file, while the caret-based one keeps only the top-level block around an offset and reports a
 * missing text or a failed lookup as an error result.
 */
package ai.grazie.code.features.test.generation.context.v2

import ai.grazie.code.features.test.generation.context.parsing.TopLevelCodeBlockAtOffsetProvider
import ai.grazie.code.features.test.generation.provider.v2.CodeStructureProvider
import ai.grazie.code.features.test.generation.provider.v2.PsiParsingContextProvider
import ai.grazie.code.features.test.generation.result.Error
import ai.grazie.code.features.test.generation.result.Result
import ai.grazie.code.features.test.generation.result.mapSuccess
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.Documents
import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.insight.model.BlockTypeOptions
import ai.grazie.code.insight.model.CodeBlock
import ai.grazie.code.insight.psi.fleet.SyntaxNodeProvider

import kotlinx.coroutines.flow.toList

/**
 * Code structure provider that relies on Psi API to extract raw code blocks, imports, and package from contexts
 * to generate code structure from them.
 */
class PsiCodeStructureProvider<Path : Any, Document : Any>(
    private val documentProvider: DocumentProvider<Path, Document>,
    private val languageProvider: LanguageProvider<Path>,
    private val syntaxNodeProvider: SyntaxNodeProvider<Path>,
    private val contextProvider: PsiParsingContextProvider<Path, Document>,
) : CodeStructureProvider<Path> {
    /**
     * Returns a flat sequence of blocks from the context's code block provider, without package or
     * import data.
     */
    override suspend fun extractCodeBlocks(path: Path, typeOptions: BlockTypeOptions): Sequence<CodeBlock> {
        // Destructuring goes by component position, so only the first and fourth components, the
        // language and the code block provider, are taken here.
        val (contextLanguage, _, _, codeBlockProvider, _)
                = contextProvider.context(documentProvider, languageProvider, syntaxNodeProvider)
        val pathLanguage = languageProvider.language(path)

        validateLanguages(contextLanguage = contextLanguage, pathLanguage = pathLanguage)

        return codeBlockProvider.collectCodeBlockSequence(path, typeOptions = typeOptions)
    }

    /**
     * Covers the whole file: the package name stays null when the context has no package provider,
     * and imports and block trees are collected in full into lists.
     */
    override suspend fun extract(path: Path, typeOptions: BlockTypeOptions): CodeStructure {
        val (contextLanguage, _, importsProvider, codeBlockProvider, packageProvider)
                = contextProvider.context(documentProvider, languageProvider, syntaxNodeProvider)
        val pathLanguage = languageProvider.language(path)

        validateLanguages(contextLanguage = contextLanguage, pathLanguage = pathLanguage)

        val packageName = packageProvider?.getPackageName(path)
        val imports = importsProvider.collectImports(path).toList()
        val codeBlocks = codeBlockProvider.collectCodeBlockTreeSequence(path, typeOptions = typeOptions).toList()

        return CodeStructure(packageName, imports, codeBlocks, contextLanguage)
    }

    /**
     * The offset is checked against the document text before any parsing context is built, so bad
     * input fails early.
     */
    suspend fun extract(
        path: Path,
        caretOffset: Int
    ): Result<CodeStructure, Error> {
        // Zero passes this check, and only negative offsets throw.
        if (caretOffset < 0) {
            throw IllegalArgumentException(
                "Cannot retrieve a context for test generation. " +
                        "The caret offset must be greater than 0, but was $caretOffset."
            )
        }

        // A path with no text yields an error result instead of an exception.
        val text = Documents.textByPath(documentProvider, path)
            ?: return Result.Error(Error.NoText)

        // The offset may equal the text length: with 10 characters, offset 10 passes and 11
        // throws.
        if (text.length < caretOffset) {
            throw IllegalArgumentException(
                "Cannot retrieve a context for test generation. " +
                        "The caret offset must not exceed document's text length of ${text.length}, but was $caretOffset."
            )
        }

        val (contextLanguage, _, importsProvider, codeBlockProvider, packageProvider)
                = contextProvider.context(documentProvider, languageProvider, syntaxNodeProvider)
        val pathLanguage = languageProvider.language(path)

        validateLanguages(contextLanguage = contextLanguage, pathLanguage = pathLanguage)

        // A new instance is made on each call, so no state is kept between caret lookups.
        val topLevelCodeBlockAtOffsetProvider = TopLevelCodeBlockAtOffsetProvider()

        // Package and imports are read inside the success mapping, so the resulting structure
        // holds exactly one tree: the top-level block at the offset.
        return topLevelCodeBlockAtOffsetProvider.extractCodeBlockTree(
            text = text,
            offset = caretOffset,
            language = contextLanguage,
            syntaxNodeProvider = syntaxNodeProvider,
            codeBlockProvider = codeBlockProvider,
        ).mapSuccess { codeBlockTree ->
            val packageName = packageProvider?.getPackageName(path)
            val imports = importsProvider.collectImports(path).toList()

            CodeStructure(
                packageString = packageName,
                imports = imports,
                codeBlockTrees = listOf(codeBlockTree),
                language = contextLanguage
            )
        }
    }

    /**
     * An unknown path language (null) never equals the non-null context language, so that case
     * also throws.
     */
    private fun validateLanguages(
        contextLanguage: Language,
        pathLanguage: Language?
    ) {
        if (contextLanguage != pathLanguage) {
            throw IllegalArgumentException(
                "Language of the target path is $pathLanguage but parsing context has $contextLanguage. " +
                        "Ensure your context provider handles the same programming language in which " +
                        "the target path is written."
            )
        }
    }
}
