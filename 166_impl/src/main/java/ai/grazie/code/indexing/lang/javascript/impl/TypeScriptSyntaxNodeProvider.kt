package ai.grazie.code.indexing.lang.javascript.impl

import ai.grazie.code.files.model.Documents
import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.insight.psi.fleet.CachedSyntaxNodeProvider
import ai.grazie.code.insight.psi.fleet.asParser
import ai.grazie.code.files.model.DocumentProvider
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import java.nio.file.Path

private class TypeScriptSyntaxNodeProvider(
    languageProvider: LanguageProvider<Path>,
    private val documentProvider: DocumentProvider<Path, *>
) {
    private val typeScriptProvider = CachedSyntaxNodeProvider(
        languageProvider,
        documentProvider,
        mapOf(
            Language.typeScript to { TypeScriptParser.forTypeScript().asParser() },
        ),
    )
    /**
     * Both providers use the Language.typeScript key. Separate instances keep the TSX and plain
     * parsers apart, because the key cannot tell them apart.
     */
    private val typeScriptJsxProvider = CachedSyntaxNodeProvider(
        languageProvider,
        documentProvider,
        mapOf(
            Language.typeScript to { TypeScriptParser.forTypeScriptJsx().asParser() },
        ),
    )

    suspend fun parse(path: Path): SyntaxNode? {
        // Returns null without parsing when no characters are available for the path.
        val source = Documents.charsByPath(documentProvider, path) ?: return null

        return if (path.isTypeScriptJsx()) {
            typeScriptJsxProvider.parse(source, Language.typeScript)
        } else {
            typeScriptProvider.parse(source, Language.typeScript)
        }
    }
}
