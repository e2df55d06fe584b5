/*
 * Adapts the offset-based reference lookup to Python. The base class receives the Python language
 * tag and a Python code block provider built from the same document and syntax node providers.
 * This subclass supplies the two node tests that the base class needs.
 */
package ai.grazie.code.features.python

import ai.grazie.code.features.python.codeblock.PsiPythonCodeBlockProvider
import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.insight.psi.PsiReferenceByOffsetProvider
import ai.grazie.code.insight.psi.fleet.SyntaxNodeProvider
import ai.grazie.code.files.model.DocumentProvider
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.python.syntax.element.PyElementTypes
import fleet.com.jetbrains.python.syntax.element.PyTokenTypes

class PythonReferenceByOffsetProvider<Path>(
    languageProvider: LanguageProvider<Path>,
    documentProvider: DocumentProvider<Path, *>,
    syntaxNodeProvider: SyntaxNodeProvider<Path>,
) : PsiReferenceByOffsetProvider<Path>(
    languageProvider,
    documentProvider,
    Language.python,
    syntaxNodeProvider = syntaxNodeProvider,
    codeBlockProvider = PsiPythonCodeBlockProvider(documentProvider, syntaxNodeProvider)
) {
    /**
     * Both tests compare types exactly, so only a REFERENCE_EXPRESSION node or an IDENTIFIER token
     * passes; any other expression or token kind fails.
     */
    override fun isReference(node: SyntaxNode) = node.type == PyElementTypes.REFERENCE_EXPRESSION

    override fun isIdentifier(node: SyntaxNode) = node.type == PyTokenTypes.IDENTIFIER
}
