/*
 * Configures the generic PSI reference provider for Rust by handing the base class the Rust
 * language, a Rust PSI parser, call expressions as the reference elements, and identifiers as the
 * name tokens.
 */
package ai.grazie.code.features.rust

import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.insight.psi.PsiReferenceProvider
import fleet.com.intellij.psi.tree.TokenSet
import org.rust.lang.RustPsiParser
import org.rust.lang.core.psi.RsElementTypes

/**
 * Path stays generic, so this works with any path type the supplied language and document
 * providers share.
 */
class RustReferenceProvider<Path>(
    languageProvider: LanguageProvider<Path>,
    documentProvider: DocumentProvider<Path, *>
) : PsiReferenceProvider<Path>(
    languageProvider = languageProvider,
    documentProvider = documentProvider,
    language = Language.rust,
    referenceElementTypes = TokenSet.create(RsElementTypes.CALL_EXPR),
    identifierTokenTypes = TokenSet.create(
        RsElementTypes.IDENTIFIER,
    ),
    parser = RustPsiParser()
)
