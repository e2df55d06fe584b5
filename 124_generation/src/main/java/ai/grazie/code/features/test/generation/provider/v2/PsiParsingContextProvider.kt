package ai.grazie.code.features.test.generation.provider.v2

import ai.grazie.code.features.test.generation.context.v2.parsing.PsiParsingContext
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.insight.psi.fleet.SyntaxNodeProvider
import ai.grazie.code.files.model.DocumentProvider

/**
 * Specification for building PSI (Program Structure Interface) parsing contexts.
 *
 * This interface defines the contract for creating properly configured PsiParsingContext
 * instances that contain all necessary providers and parsers for analyzing
 * code structure in specific programming languages.
 *
 * @param Path The type representing the path of a file (e.g., VirtualFile in IntelliJ)
 * @param Document The type representing the document content (e.g., Document in IntelliJ)
 */
public interface PsiParsingContextProvider<Path, Document> {
    /**
     * Creates a language-specific PSI parsing context with all necessary components.
     *
     * This method builds a complete PsiParsingContext for analyzing code structure
     * in files. The context includes components for syntax analysis,
     * imports analysis, code block extraction, and package analysis, all configured to handle
     * the file's programming language.
     *
     * @param documentProvider Document provider that enables access to file content
     * @param languageProvider Provider for detecting file language
     * @param syntaxNodeProvider Provider for syntax node parsing and analysis
     * @return Configured context with all necessary providers and parsers
     */
    public fun context(
        documentProvider: DocumentProvider<Path, Document>,
        languageProvider: LanguageProvider<Path>,
        syntaxNodeProvider: SyntaxNodeProvider<Path>,
    ): PsiParsingContext<Path>
}
