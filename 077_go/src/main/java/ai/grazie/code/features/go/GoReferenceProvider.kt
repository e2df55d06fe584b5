/*
 * Sets up the shared PSI reference lookup for Go by giving PsiReferenceProvider a Go parser and
 * the Go token sets for reference expressions and identifiers.
 */
package ai.grazie.code.features.go

import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.insight.psi.PsiReferenceProvider
import fleet.com.goide.GoPsiParser
import fleet.com.goide.GoTypes
import fleet.com.intellij.psi.tree.TokenSet

/**
 * Adds no members of its own, so all lookup logic is inherited and works through the language and
 * document providers passed in here.
 */
class GoReferenceProvider<Path>(
  languageProvider: LanguageProvider<Path>, documentProvider: DocumentProvider<Path, *>,
) : PsiReferenceProvider<Path>(
  languageProvider,
  documentProvider,
  language = Language.go,
  referenceElementTypes = TokenSet.create(GoTypes.REFERENCE_EXPRESSION),
  identifierTokenTypes = TokenSet.create(GoTypes.IDENTIFIER),
  parser = GoPsiParser()
)
