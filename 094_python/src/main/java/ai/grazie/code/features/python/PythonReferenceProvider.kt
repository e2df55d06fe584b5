/*
 * Specializes the shared PSI reference provider for Python by passing fixed arguments: the Python
 * language, a token set holding only reference-expression elements and one holding only identifier
 * tokens.
 */
package ai.grazie.code.features.python

import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.insight.psi.PsiReferenceProvider
import ai.grazie.code.insight.psi.fleet.SyntaxNodeProvider

import fleet.com.intellij.psi.tree.TokenSet
import fleet.com.jetbrains.python.PyElementTypes
import fleet.com.jetbrains.python.PyTokenTypes

/**
 * Path is forwarded unchanged to the three providers and to the superclass.
 */
class PythonReferenceProvider<Path>(
  languageProvider: LanguageProvider<Path>,
  documentProvider: DocumentProvider<Path, *>,
  syntaxNodeProvider: SyntaxNodeProvider<Path>
) : PsiReferenceProvider<Path>(
  languageProvider,
  documentProvider,
  Language.python,
  TokenSet.create(PyElementTypes.REFERENCE_EXPRESSION),
  TokenSet.create(PyTokenTypes.IDENTIFIER),
  syntaxNodeProvider
)
