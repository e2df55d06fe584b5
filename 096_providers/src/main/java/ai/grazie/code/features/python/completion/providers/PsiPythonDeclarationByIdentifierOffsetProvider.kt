package ai.grazie.code.features.python.completion.providers

import ai.grazie.code.features.common.resolve.PsiDeclarationByIdentifierOffsetProvider
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.insight.psi.fleet.SyntaxNodeProvider
import fleet.com.jetbrains.python.PyElementTypes

/** The Python class or function whose name stands at an offset, without its body. */
class PsiPythonDeclarationByIdentifierOffsetProvider<Path>(
    languageProvider: LanguageProvider<Path>,
    documentProvider: DocumentProvider<Path, *>,
    syntaxNodeProvider: SyntaxNodeProvider<Path>,
) : PsiDeclarationByIdentifierOffsetProvider<Path>(
    languageProvider, syntaxNodeProvider, Language.Python,
    setOf(PyElementTypes.CLASS_DECLARATION, PyElementTypes.FUNCTION_DECLARATION),
    setOf(PyElementTypes.STATEMENT_LIST),
)
