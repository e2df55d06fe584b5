package ai.grazie.code.features.test.generation.context.v2.parsing

import ai.grazie.code.files.model.Language
import ai.grazie.code.insight.model.ImportsProvider
import ai.grazie.code.insight.model.PackageProvider
import ai.grazie.code.insight.psi.codeblock.PsiCodeBlockProvider
import ai.grazie.code.insight.psi.fleet.SyntaxNodeProvider

/**
 * Context for parsing PSI (Program Structure Interface) of source files.
 *
 * This class holds various providers and parsers used during the process of understanding
 * and working with the code structure of a specific programming language in source files.
 *
 * @param Path The type representing the path of a file (e.g., VirtualFile in IntelliJ).
 * @property language The programming language of the file being parsed.
 * @property syntaxNodeProvider Provides access to syntax nodes in the PSI.
 * @property importsProvider Provides information about imports in the file.
 * @property codeBlockProvider Provides access to PSI code blocks in the file.
 * @property packageProvider Provides information about the package of the file, if applicable.
 */
public data class PsiParsingContext<Path>(
    val language: Language,
    val syntaxNodeProvider: SyntaxNodeProvider<Path>,
    val importsProvider: ImportsProvider<Path>,
    val codeBlockProvider: PsiCodeBlockProvider<Path>,
    val packageProvider: PackageProvider<Path>? = null,
)
