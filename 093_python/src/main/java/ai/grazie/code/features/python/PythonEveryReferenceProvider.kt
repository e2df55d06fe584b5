/*
 * Configures the shared every-reference provider for Python: the base class receives the Python
 * language tag, the caller's language, document and syntax node providers, and element type sets
 * that define reference expressions and identifiers.
 */
package ai.grazie.code.features.python

import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.insight.psi.PsiEveryReferenceProvider
import ai.grazie.code.insight.psi.fleet.SyntaxNodeProvider
import ai.grazie.code.files.model.DocumentProvider
import com.intellij.platform.syntax.syntaxElementTypeSetOf
import fleet.com.jetbrains.python.syntax.element.PyElementTypes
import fleet.com.jetbrains.python.syntax.element.PyTokenTypes

/**
 * Each type set holds a single element, so only Python's REFERENCE_EXPRESSION node type and
 * IDENTIFIER token type are given to the base class.
 */
class PythonEveryReferenceProvider<Path>(
    languageProvider: LanguageProvider<Path>,
    documentProvider: DocumentProvider<Path, *>,
    syntaxNodeProvider: SyntaxNodeProvider<Path>,
) : PsiEveryReferenceProvider<Path>(
    languageProvider = languageProvider,
    documentProvider = documentProvider,
    language = Language.python,
    referenceExpressionTypes = syntaxElementTypeSetOf(PyElementTypes.REFERENCE_EXPRESSION),
    identifierTypes = syntaxElementTypeSetOf(PyTokenTypes.IDENTIFIER),
    syntaxNodeProvider = syntaxNodeProvider,
)
